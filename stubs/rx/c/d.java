// Thin stand-in under the obfuscated name for rx.functions.Func0, which extends Callable.
package rx.c;

import java.util.concurrent.Callable;

public interface d<R> extends Callable<R> {
    @Override R call();
}
