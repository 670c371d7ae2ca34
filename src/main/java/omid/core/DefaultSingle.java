/*
 * Message builder started from the default instance of DefaultSingles.
 */
package omid.core;

public final class DefaultSingle extends MessageBuilder implements Sequenced {
    public DefaultSingle() {
        super(DefaultSingles.defaultInstance());
    }
}
