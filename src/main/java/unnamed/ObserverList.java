/*
 * Delivers each event to every observer by posting one task to the handler, and that task walks
 * the copy-on-write list when it runs. Observers added or removed before the task runs are
 * included or skipped to match. Changes made during the walk do not affect that walk.
 */
package unnamed;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of observers that are notified of events on a handler's thread.
 */
public class ObserverList<E, O> {

    /** Hands one event to one observer. */
    public interface Notifier<E, O> {
        void dispatch(E event, O observer);
    }

    /** The observers; safe to change while an event is dispatched. */
    public final List<O> observers = new CopyOnWriteArrayList<>();

    /** Handler on whose thread the observers are notified. */
    private final Handler handler;

    /** Dispatches each event to each observer. */
    private final Notifier<E, O> notifier;

    public ObserverList(Handler handler, Notifier<E, O> notifier) {
        this.handler = handler;
        this.notifier = notifier;
    }

    public final void notifyObservers(final E event) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                for (O observer : observers) {
                    // An exception from one observer ends the task, so later observers miss that
                    // event.
                    notifier.dispatch(event, observer);
                }
            }
        });
    }
}
