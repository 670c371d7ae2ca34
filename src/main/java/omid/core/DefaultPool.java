/*
 * Message builder started from DefaultPools' default instance; the int constructor ignores its
 * argument.
 */
package omid.core;

public final class DefaultPool extends MessageBuilder implements Sequenced {
    public DefaultPool() {
        super(DefaultPools.defaultInstance());
    }

    public DefaultPool(int i) {
        super(DefaultPools.defaultInstance());
    }
}
