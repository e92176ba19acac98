/*
 * Wraps a string read from a DataReader, where an int is read first and passed to readString;
 * typeId reports the constant DATA_CLASS_ID.
 */
package app.token;

import data.DataReader;

final class TokenValue implements TypedToken {
    static final int DATA_CLASS_ID = 1852994675;
    public final String value;

    private TokenValue(String str) {
        this.value = str;
    }

    public static TokenValue create(DataReader reader) {
        return new TokenValue(reader.readString(reader.readInt()));
    }

    @Override
    public int typeId() {
        return DATA_CLASS_ID;
    }
}
