// Thin stand-in under the obfuscated name, handing on to rx.Observable (takes the real rx.Scheduler).
package rx;

import java.util.concurrent.Callable;

public final class b_2<T> {
    private final Observable<T> x;
    private b_2(Observable<T> x) { this.x = x; }
    public static <T> b_2<T> a(rx.c.d<b_2<T>> factory) { return new b_2<>(Observable.defer(() -> factory.call().x)); }
    public static <T> b_2<T> a(Callable<? extends T> callable) { return new b_2<>(Observable.fromCallable(callable)); }
    public b_2<T> b(Scheduler scheduler) { return new b_2<>(x.subscribeOn(scheduler)); }
    public b_2<T> a(Scheduler scheduler) { return new b_2<>(x.observeOn(scheduler)); }
    public Subscription subscribe(rx.c.b<? super T> onNext) { return x.subscribe(onNext::a); }
}
