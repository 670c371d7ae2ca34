/*
 * Message builder started from DefaultQueues' default instance; the int constructor ignores its
 * argument.
 */
package omid.core;

public final class DefaultOptions extends MessageBuilder implements Sequenced {
    public DefaultOptions() {
        super(DefaultQueues.defaultInstance());
    }

    public DefaultOptions(int i) {
        super(DefaultQueues.defaultInstance());
    }
}
