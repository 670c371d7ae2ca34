/*
 * Flag holding a Long: parseLong turns a String into a decimal Long, and text that does not parse
 * is logged with the flag's name and yields null.
 */
package omid.core;

import android.util.Log;

import javax.annotation.Nullable;

public final class LongFlag extends BaseFlag {
    public LongFlag(FlagSource flagSource, String str, Long l) {
        super(flagSource, str, l);
    }

    @Override
    @Nullable
    public final Object parseLong(Object obj) {
        Long lVal = null;
        try {
            // A null input also throws NumberFormatException here, so it is logged and returns
            // null; a non-String input throws ClassCastException, which is not caught.
            lVal = Long.parseLong((String) obj);
        } catch (NumberFormatException e) {
            String name = this.name;
            StringBuilder sb = new StringBuilder("Invalid long value for ");
            sb.append(name);
            sb.append(": ");
            sb.append((String) obj);
            String message = sb.toString();
            source.getClass();
            Log.e("PhenotypeFlag", message);
        }
        return lVal;
    }
}
