/*
 * Static helpers that concatenate arrays or collections into one CharSequence, with a separator
 * between elements but none after the last. Null or empty input gives an empty string, or an empty
 * StringBuilder for joinNumbers. Elements are appended through StringBuilder or String.valueOf, so
 * a null element appears as "null".
 */
package no.calvadex.mobile.util;

import java.util.Collection;
import java.util.Iterator;

public final class JoinKt {

    public static CharSequence joinStrings(String[] varargs) {

        // Comma plus space; joinInts and joinQuoted use a bare comma instead.
        return joinWithSeparator(varargs, ", ");

        }

    public static CharSequence joinInts(int[] varargs) {



        if (varargs == null || varargs.length == 0) {

            return "";

        } else {

            StringBuilder builder = new StringBuilder();

            int i = 0;

            int len=varargs.length;

            for (;i<len;) {

                builder.append(varargs[i]);
                // The index check keeps the comma off the last element, so 1, 2, 3 gives 1,2,3.
                if (i < len - 1) {

                    builder.append(",");

                }

                i++;

            }

            return (CharSequence)builder;

        }

    }

    public static CharSequence joinQuoted(String[] varargs) {


        if (varargs == null || varargs.length == 0) {


            return "";

        } else {

            StringBuilder builder = new StringBuilder();

            int i = 0;
            int len = varargs.length;

            for (;i<len;) {

                String s = varargs[i];

                // Example: a and b give "a","b"; quotes inside elements are not escaped.
                builder.append("\"" + s + "\"");

                if (i < len - 1) {

                    builder.append(",");

                }

                i++;
            }

            return (CharSequence)builder;

        }


    }


    public static CharSequence joinCollection(Collection<?> collection, CharSequence separator) {


        if (collection != null && !collection.isEmpty()) {

            StringBuilder builder = new StringBuilder();

            Iterator it = collection.iterator();

            while (it.hasNext()) {

                String str =  String.valueOf(it.next());

                builder.append(str);

                // Checking hasNext after taking an element puts the separator only between
                // elements.
                if (it.hasNext()) {

                    builder.append(separator);

                }

            }

            return (CharSequence)builder;

        } else {

            return "";

        }

    }

    /**
     * Shared by joinStrings; the separator may be any CharSequence.
     */
    public static CharSequence joinWithSeparator(String[] varargs, CharSequence separator) {

        if (varargs == null || varargs.length == 0) {

            return "";

        } else {

            StringBuilder builder = new StringBuilder();

            int i = 0;
            int len = varargs.length;

            for (; i < len; ) {

                builder.append(varargs[i]);

                if (i < len - 1) {

                    builder.append(separator);

                }

                i++;
            }

            return (CharSequence)builder;

        }


    }

    /**
     * Example with separator ", " and lastSeparator " and ": a, b, c gives "a, b and c", because
     * i=0 is below len-2 and i=1 is only below len-1; two elements give "a and b".
     */
    public static CharSequence joinWithLastSeparator(String[] varargs, CharSequence separator, CharSequence lastSeparator) {

        if (varargs != null && varargs.length != 0) {

            int len = varargs.length;

            StringBuilder builder = new StringBuilder();

            if (len == 1) {

                // A single element needs neither separator, so the builder itself is returned.
                return builder.append(varargs[0]);

            } else {
                int i = 0;
                for (String s : varargs) {

                    builder.append(s);

                    if (i < len - 2) {
                        builder.append(separator);

                    } else if (i < len - 1) {
                        builder.append(lastSeparator);

                    }

                    i++;
                }

                return (CharSequence) builder;

            }

        } else {

            return "";

        }

    }

    /**
     * Returns a StringBuilder rather than a CharSequence, and a fresh empty one when there is
     * nothing to join.
     */
    public static StringBuilder joinNumbers(Collection<? extends Number> collection) {

        if (collection != null && !collection.isEmpty()) {

            StringBuilder builder = new StringBuilder();

            Iterator it =  collection.iterator();

            for (;it.hasNext();) {

                String str = String.valueOf(it.next());

                builder.append(str);

                if (it.hasNext()) {

                    builder.append(",");

                }
            }

            return builder;

        } else {

            return new StringBuilder();

        }

    }

}
