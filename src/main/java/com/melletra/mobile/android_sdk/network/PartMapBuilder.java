/*
 * Accumulates named okhttp RequestBody parts in a HashMap for a multipart request. Scalar
 * overloads turn values into text/plain bodies, byte arrays get a caller-given media type, and
 * arrays are flattened into keys suffixed [0], [1] and so on. Every add returns the body
 * previously stored under that key, or null, so a non-null return signals a duplicate key. build()
 * hands out the live map rather than a copy, so later adds still change it.
 */
package com.melletra.mobile.android_sdk.network;

import com.melletra.mobile.android_sdk.core.FPoint;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PartMapBuilder {
    /**
     * Keys are unique; adding an existing key replaces the earlier part.
     */
    private Map<String, RequestBody> parts = new HashMap<>();

    public RequestBody add(String key, RequestBody body) {
        // Map.put returns the replaced body, which the array overloads use to detect key
        // collisions.
        return parts.put(key, body);
    }

    /**
     * okhttp's MediaType.parse returns null for an unparseable string, and the body is then
     * created without a content type.
     */
    public RequestBody addByteArray(String key, byte[] obj, String mediaTypeStr) {
        return add(key,
                RequestBody.create(
                        MediaType.parse(mediaTypeStr),
                        obj));
    }

    public RequestBody addJpeg(byte[] image) {
        // The key carries a closing quote and a filename attribute, so when it is written inside a
        // quoted part name the part is labelled image with filename image.jpg.
        return add("image\"; filename=\"image.jpg",
                RequestBody.create(
                        MediaType.parse("image/jpeg"),
                        image));
    }

    public Map<String, RequestBody> build() {
        // Returns the internal map itself, so the caller and this builder share it.
        return parts;
    }

    public RequestBody add(String key, String obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        obj));
    }

    public RequestBody add(String key, int obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        String.valueOf(obj)));
    }

    public RequestBody add(String key, float obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        String.valueOf(obj)));
    }

    public RequestBody add(String key, long obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        String.valueOf(obj)));
    }

    public RequestBody add(String key, boolean obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        String.valueOf(obj)));
    }

    /**
     * The boxed overloads call toString, so a null value throws NullPointerException; the
     * primitive overloads cannot receive null.
     */
    public RequestBody add(String key, Integer obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        obj.toString()));
    }

    public RequestBody add(String key, Float obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        obj.toString()));
    }

    public RequestBody add(String key, Double obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        obj.toString()));
    }

    public RequestBody add(String key, Long obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        obj.toString()));
    }

    public RequestBody add(String key, Boolean obj) {
        return add(key,
                RequestBody.create(
                        MediaType.parse("text/plain"),
                        obj.toString()));
    }

    /**
     * Stops at the first element whose key was already present and returns the replaced body;
     * elements before it stay stored and those after it are not added. With key "a" and three
     * fresh elements, parts a[0], a[1] and a[2] are added and null is returned.
     */
    public RequestBody add(String key, RequestBody[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, String[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, int[] obj) {
        for (int i = 0; i < obj.length; i++) {
            // Each element goes to the int overload, so element 7 at index 2 becomes the text "7"
            // under key[2].
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, float[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * With no scalar double overload, each element is boxed and sent through add(String, Double),
     * so 1.5 becomes the text "1.5".
     */
    public RequestBody add(String key, double[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, long[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, boolean[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, Integer[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, Float[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, Double[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, Long[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    public RequestBody add(String key, Boolean[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i]);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * Each element is converted with toString, so a null element throws; a String[] argument
     * resolves to the more specific String[] overload instead of this one.
     */
    public RequestBody add(String key, Object[] obj) {
        for (int i = 0; i < obj.length; i++) {
            RequestBody b = add(key + "[" + i + "]", obj[i].toString());
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * Each point takes two consecutive indices: point i fills key[2i] with x and key[2i+1] with y,
     * so two points give key[0] to key[3] as x0, y0, x1, y1.
     */
    public RequestBody add(String key, FPoint[] obj) {
        for (int i = 0; i < obj.length; i++) {
            FPoint f = obj[i];
            RequestBody b = add(key + "[" + 2 * i + "]", f.getX());
            if (b != null) {
                return b;
            } else {
                b = add(key + "[" + (2 * i + 1) + "]", f.getY());
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Copies every entry as a text part, stopping at the first key already present; iteration
     * follows the given map's key order, so which later entries are skipped depends on that map's
     * type.
     */
    public RequestBody add(Map<String, String> map) {
        for (String k : map.keySet()) {
            RequestBody b = add(k, map.get(k));
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
