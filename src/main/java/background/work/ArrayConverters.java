/*
 * Boxes primitive arrays of six types into wrapper arrays. Public methods such as toIntegerObjects
 * each delegate to a private loop, and the class also exposes a log tag that is built once at
 * class load.
 */
package background.work;

public abstract class ArrayConverters {
    private static final String TAG;

    static {
        // createTag prefixes the name with WM- and cuts the name to 20 characters, so TAG becomes
        // WM-Data.
        String tagWithPrefix = Logger.createTag("Data");
        TAG = tagWithPrefix;
    }


    /**
     * Each converter allocates a new array of the same length and boxes one element at a time, so
     * index i of the result holds values[i]. An empty input gives an empty array, and a null input
     * throws NullPointerException at values.length.
     */
    private static final Boolean[] convertBooleans(boolean[] values) {
        Boolean[] boxed = new Boolean[values.length];
        int length = values.length;
        for (int i = 0; i < length; i += 1) {
            boxed[i] = Boolean.valueOf(values[i]);
        }
        return boxed;
    }

    private static final Byte[] convertBytes(byte[] values) {
        Byte[] boxed = new Byte[values.length];
        int length = values.length;
        for (int i = 0; i < length; i += 1) {
            boxed[i] = Byte.valueOf(values[i]);
        }
        return boxed;
    }

    private static final Double[] convertDoubles(double[] values) {
        Double[] boxed = new Double[values.length];
        int length = values.length;
        for (int i = 0; i < length; i += 1) {
            // Autoboxing here calls Double.valueOf, the same as the explicit valueOf calls in the
            // other loops.
            boxed[i] = values[i];
        }
        return boxed;
    }

    private static final Float[] convertFloats(float[] values) {
        Float[] boxed = new Float[values.length];
        int length = values.length;
        for (int i = 0; i < length; i += 1) {
            boxed[i] = Float.valueOf(values[i]);
        }
        return boxed;
    }

    private static final Integer[] convertInts(int[] values) {
        Integer[] boxed = new Integer[values.length];
        int length = values.length;
        for (int i = 0; i < length; i += 1) {
            boxed[i] = Integer.valueOf(values[i]);
        }
        return boxed;
    }

    private static final Long[] convertLongs(long[] values) {
        Long[] boxed = new Long[values.length];
        int length = values.length;
        for (int i = 0; i < length; i += 1) {
            boxed[i] = Long.valueOf(values[i]);
        }
        return boxed;
    }

    /**
     * The public methods only delegate, so a change to a private converter changes its public
     * counterpart too.
     */
    public static final Boolean[] toBooleanObjects(boolean[] values) {
        return convertBooleans(values);
    }

    public static final Byte[] toByteObjects(byte[] values) {
        return convertBytes(values);
    }

    public static final Double[] toDoubleObjects(double[] values) {
        return convertDoubles(values);
    }

    public static final Float[] toFloatObjects(float[] values) {
        return convertFloats(values);
    }

    public static final Integer[] toIntegerObjects(int[] values) {
        return convertInts(values);
    }

    public static final Long[] toLongObjects(long[] values) {
        return convertLongs(values);
    }

    /**
     * Returns the tag computed in the static initializer; it does not change after class load.
     */
    public static final String getTag() {
        return TAG;
    }
}
