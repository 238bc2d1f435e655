/*
 * Holds one HTTP cookie's name, value and attributes, and turns a Set-Cookie style string into
 * that state and back. Attributes live in two maps keyed by the Field's header name: a key in
 * fields marks the attribute as present, and values holds the text of pair attributes. Setters put
 * the Field into fields before storing text, and getters read values only while the Field is
 * present. parse reads the name and value from the segment that is not a known attribute, and
 * toFullString writes the attributes back in Field declaration order.
 */
package com.norberen.ud.security;

import java.util.HashMap;
import java.util.Map;

public class Cookie {

    private String name;
    private String value;
    /**
     * A Secure or HttpOnly entry here is the whole flag, with no text in values.
     */
    private Map<String, Field> fields = new HashMap<>();
    // each cookie's own attribute values; the Field constants are shared by all cookies
    private Map<String, String> values = new HashMap<>();

    /**
     * A TYPE_SINGLE attribute is written as its bare name and a TYPE_PAIR one as name=value, both
     * by toFullString and in what parseField accepts.
     */
    private static final int TYPE_SINGLE = 0;
    private static final int TYPE_PAIR = 1;

    /**
     * Known cookie attributes: getName gives the text used in headers and as the key in both maps,
     * and declaration order fixes the output order of toFullString.
     */
    public enum Field {

        Comment("Comment", TYPE_PAIR),
        Domain("Domain", TYPE_PAIR),
        MaxAge("Max-Age", TYPE_PAIR),
        Path("Path", TYPE_PAIR),
        Secure("Secure", TYPE_SINGLE),
        Version("Version", TYPE_PAIR),
        HttpOnly("HttpOnly", TYPE_SINGLE),
        Expires("Expires", TYPE_PAIR),
        /**
         * getByName ignores case, so "SameSite" in a parsed string still matches this lower-case
         * name.
         */
        Samesite("samesite", TYPE_PAIR);

        private String name;
        private int type;
        private String value;

        Field(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return this.name;
        }

        public int getType() {
            return this.type;
        }

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Trims and compares case-insensitively, so " max-age" finds MaxAge; an unknown name gives
         * null, and so does null, since equalsIgnoreCase(null) is false.
         */
        public static Field getByName(String name) {
            if (name != null) {
                name = name.trim();
            }
            for (Field field : Field.values()) {
                if (field.getName().equalsIgnoreCase(name)) {
                    return field;
                }
            }
            return null;
        }

    }

    public Cookie(String name, String value) {
        if (name != null) {
            this.name = name.trim();
        }
        if (value != null) {
            this.value = value.trim();
        }

        // A new cookie starts with HttpOnly and Secure set, and keeps them until
        // setHttpOnly(false) or setSecure(false) is called.
        fields.put(Field.HttpOnly.getName(), Field.HttpOnly);
        fields.put(Field.Secure.getName(), Field.Secure);

    }

    /**
     * Any exception from parseCookie is dropped, so whatever was read before it stays set; parsing
     * only adds attributes and never removes any, including the default flags.
     */
    public void parse(String cookieStr) {

        try {
            parseCookie(cookieStr);
        } catch (Exception e) {

        }

    }

    /**
     * Marks the attribute present without storing text, so getMaxAge and getVersion return 0 for
     * it until a setter stores a value.
     */
    public void add(Field field) {
        this.fields.put(field.getName(), field);
    }


    public void setComment(String comment) {
        Field field = this.fields.get(Field.Comment.getName());
        if (field == null) {
            field = Field.Comment;
            this.fields.put(field.getName(), field);
        }
        values.put(field.getName(), comment);
    }

    public String getComment() {
        Field field = this.fields.get(Field.Comment.getName());
        if (field != null) {
            return values.get(field.getName());
        }
        return null;
    }

    public void setDomain(String pattern) {
        Field field = this.fields.get(Field.Domain.getName());
        if (field == null) {
            field = Field.Domain;
            this.fields.put(field.getName(), field);
        }
        // pattern must not be null, since toLowerCase is called on it.
        values.put(field.getName(), pattern.toLowerCase());
    }

    public String getDomain() {
        Field field = this.fields.get(Field.Domain.getName());
        if (field != null) {
            return values.get(field.getName());
        }
        return null;
    }


    public void setMaxAge(int expiry) {
        Field field = this.fields.get(Field.MaxAge.getName());
        if (field == null) {
            field = Field.MaxAge;
            this.fields.put(field.getName(), field);
        }
        // Stored as text, e.g. 3600 becomes "3600", which getMaxAge parses back.
        values.put(field.getName(), "" + expiry);
    }

    /**
     * Returns 0 when Max-Age is absent, has no stored text, or holds text that is not an int;
     * Integer.parseInt throws NumberFormatException for null as well.
     */
    public int getMaxAge() {

        Field field = this.fields.get(Field.MaxAge.getName());
        if (field != null) {
            try {
                return Integer.parseInt(values.get(field.getName()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }


    public void setPath(String uri) {
        Field field = this.fields.get(Field.Path.getName());
        if (field == null) {
            field = Field.Path;
            this.fields.put(field.getName(), field);
        }
        values.put(field.getName(), uri);
    }

    public String getPath() {
        Field field = this.fields.get(Field.Path.getName());
        if (field != null) {
            return values.get(field.getName());
        }
        return null;
    }


    /**
     * false removes the flag; true adds it only if it is missing, so repeated calls leave a single
     * entry.
     */
    public void setSecure(boolean flag) {
        if (!flag) {
            this.fields.remove(Field.Secure.getName());
            return;
        }
        Field field = this.fields.get(Field.Secure.getName());
        if (field == null) {
            field = Field.Secure;
            this.fields.put(field.getName(), field);
        }
    }


    public boolean isSecure() {

        Field field = this.fields.get(Field.Secure.getName());
        if (field != null) {
            return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the constructor, this stores the new value as given, without trimming.
     */
    public void setValue(String newValue) {
        value = newValue;
    }

    public String getValue() {
        return value;
    }

    /**
     * Follows the same rules as getMaxAge: 0 when the attribute is absent or its text does not
     * parse.
     */
    public int getVersion() {
        Field field = this.fields.get(Field.Version.getName());
        if (field != null) {
            try {
                return Integer.parseInt(values.get(field.getName()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }


    public void setVersion(int v) {

        Field field = this.fields.get(Field.Version.getName());
        if (field == null) {
            field = Field.Version;
            this.fields.put(field.getName(), field);
        }
        values.put(field.getName(), "" + v);
    }

    public boolean isHttpOnly() {
        Field field = this.fields.get(Field.HttpOnly.getName());
        if (field != null) {
            return true;
        }
        return false;
    }

    public void setHttpOnly(boolean httpOnly) {
        if (!httpOnly) {
            this.fields.remove(Field.HttpOnly.getName());
            return;
        }
        Field field = this.fields.get(Field.HttpOnly.getName());
        if (field == null) {
            field = Field.HttpOnly;
            this.fields.put(field.getName(), field);
        }
    }

    /**
     * Gives only name=value without attributes; a null name or value prints as "null".
     */
    @Override
    public String toString() {

        StringBuilder buffer = new StringBuilder().append(getName())
                .append("=").append(getValue());

        return buffer.toString();
    }

    /**
     * Example: new Cookie("sid", "abc") with setPath("/") gives "sid=abc;Path=/;Secure;HttpOnly",
     * with attributes in Field order and no space after each ';'.
     */
    public String toFullString() {

        StringBuilder buffer = new StringBuilder().append(getName())
                .append("=").append(getValue());

        buffer.append(";");

        for (Field item : Field.values()) {
            Field field = fields.get(item.getName());
            if (field != null) {
                buffer.append(field.getName());
                if (field.getType() == TYPE_PAIR) {
                    buffer.append("=").append(values.get(field.getName()));
                }
                buffer.append(";");
            }

        }
        // Drops the ';' after the last attribute, or the one after the value when no attribute is
        // set, which gives "sid=abc".
        deleteLastChar(buffer, ';');
        return buffer.toString();
    }

    /**
     * Removes the final character only when it equals ch, and leaves an empty builder as it is.
     */
    public static void deleteLastChar(StringBuilder builder, char ch) {

        int lastCharIndex = builder.length();

        if (lastCharIndex > 0) {
            --lastCharIndex;
            char lastChar = builder.charAt(lastCharIndex);
            if (lastChar == ch) {
                builder.deleteCharAt(lastCharIndex);
            }
        }
    }

    private void parseCookie(String cookieStr) throws Exception {

        if (cookieStr != null) {
            String[] fieldStrings = cookieStr.split(";");

            for (int i = 0; i < fieldStrings.length; i++) {
                // Only recognised attributes come back non-null, so an unknown segment changes
                // only name and value.
                Field field = parseField(fieldStrings[i]);
                if (field != null) {
                    fields.put(field.getName(), field);
                }
            }
        }

    }

    /**
     * Splits on the first '=' only. Example "sid=abc; Path=/; HttpOnly": "sid=abc" is no
     * attribute, so it sets name "sid" and value "abc"; " Path=/" stores "/" under Path; "
     * HttpOnly" is a single attribute and needs no text.
     */
    private Field parseField(String fieldStr) {
        String[] pair = fieldStr.split("=", 2);
        Field field = Field.getByName(pair[0].trim());
        if (field != null) {
            if (field.type == TYPE_PAIR) {
                // A pair attribute without '=' is skipped: null is returned, so it is not added to
                // fields.
                if (pair.length != 2) {
                    return null;
                }
                // The text after '=' is stored untrimmed, so "Path= /" keeps the leading space.
                values.put(field.getName(), pair[1]);
            }
        } else {
            // An unknown segment with '=' replaces name and value untrimmed, so when there are
            // several such segments the last one wins; an unknown segment without '=' is ignored.
            if (pair.length == 2) {
                name = pair[0];
                value = pair[1];
            }
        }
        return field;
    }

}
