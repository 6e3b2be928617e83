// Thin stand-in under the obfuscated name for rx.functions.Action1 (call renamed a).
package rx.c;

public interface b<T> {
    void a(T t);
}
