package find.my.friends.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * The app's event bus: values travel under an int code to the consumers subscribed to that code.
 * A value that is posted stays as the code's last value, and a later subscriber receives it at once,
 * so a screen opened by a code gets the payload posted before it existed. A value that is sent
 * reaches only the current subscribers. Each owner holds at most one consumer per code.
 */
public final class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    private final Map<Integer, Object> lastValues = new HashMap<>();
    private final Map<Object, Map<Integer, Consumer<Object>>> owners = new LinkedHashMap<>();

    private RxBus() {
    }

    public static RxBus getInstance() {
        return INSTANCE;
    }

    /** Delivers the value to the current subscribers and keeps it for later ones. */
    public void post(int code, Object value) {
        synchronized (this) {
            lastValues.put(code, value);
        }
        send(code, value);
    }

    /** Delivers the value to the current subscribers only. */
    public void send(int code, Object value) {
        List<Consumer<Object>> targets = new ArrayList<>();
        synchronized (this) {
            for (Map<Integer, Consumer<Object>> codes : owners.values()) {
                Consumer<Object> consumer = codes.get(code);
                if (consumer != null) targets.add(consumer);
            }
        }
        for (Consumer<Object> consumer : targets) deliver(consumer, value);
    }

    /** Subscribes the owner to the code, and hands it the code's last posted value, if any. */
    public void subscribe(int code, Object owner, Consumer<Object> consumer) {
        boolean replay;
        Object last;
        synchronized (this) {
            listen(code, owner, consumer);
            replay = lastValues.containsKey(code);
            last = lastValues.get(code);
        }
        if (replay) deliver(consumer, last);
    }

    /** Subscribes the owner to the values posted or sent from now on. */
    public synchronized void listen(int code, Object owner, Consumer<Object> consumer) {
        Map<Integer, Consumer<Object>> codes = owners.get(owner);
        if (codes == null) {
            codes = new HashMap<>();
            owners.put(owner, codes);
        }
        codes.put(code, consumer);
    }

    public synchronized void unregister(Object owner) {
        owners.remove(owner);
    }

    private static void deliver(Consumer<Object> consumer, Object value) {
        try {
            consumer.accept(value);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
