/*
 * Plain data holders for a lookup's outcome and its events, plus a format check for object codes.
 */
package app.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class TrackingResult {

    public Date firstEventDate;
    public Date lastEventDate;
    public boolean found;
    public boolean delivered;
    public ArrayList<TrackingEvent> events;

    public static class TrackingEvent {

        public Date date;
        public String location;
        public String description;
        public String code;

    }

    public static class ObjectCodeValidator {

        /**
         * Two uppercase letters, nine digits, then two uppercase letters, e.g. AB123456789CD.
         */
        public static final Pattern pattern = Pattern.compile("[A-Z]{2}[0-9]{9}[A-Z]{2}");

        public static boolean isValid(String objectCode) {
            // Null or empty input returns false before matching; matches() requires the whole
            // string to fit the pattern.
            return !(objectCode == null || objectCode.isEmpty()) && pattern.matcher(objectCode).matches();
        }

    }

}
