/*
 * Two enums map trigger and experience kinds to codes: TriggerMode pairs an integer code with a
 * label, and ExperienceType pairs a stored string value with a display name.
 */
package abbi.io.abbisdk;

public class ModeTypes {
    public enum TriggerMode {
        TRIGGER_API(-1), HAPPY_MOMENT(0), STATIC(1);

        private int code;

        TriggerMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * TRIGGER_API (code -1) matches neither comparison and gets "Unknown".
         */
        public String getLabel() {
            if (code == STATIC.code)
                return "Static";
            else if (code == HAPPY_MOMENT.code)
                return "Happy Moment";

            return "Unknown";
        }
    }

    public enum ExperienceType {
        PROMOTION("PROMOTION_BUILDER"), WALKTHROUGH("WALKTHROUGH"), SWT("SWT"), SPLIT("SWT_SPLIT"), PENDING("SWT_PENDING"), SURVEY("SURVEY"), LAUNCHER("LAUNCHER"), NATIVE_SURVEY("NATIVE_SURVEY"), WAIT_FOR("WAIT_FOR"), DATA("WM_DATA"), CONNECTED("SWT_CONNECTED");

        private String value;

        ExperienceType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Only six of the eleven values have a case. SPLIT, PENDING, WAIT_FOR, DATA and CONNECTED
         * fall through to an empty string, and SURVEY and NATIVE_SURVEY share the name "Survey".
         */
        public String getDisplayName() {
            switch (value) {
                case "PROMOTION_BUILDER":
                    return "ShoutOut";
                case "WALKTHROUGH":
                    return "Walk-Thru";
                case "SWT":
                    return "Smart Walk-Thru";
                case "SURVEY":
                    return "Survey";
                case "NATIVE_SURVEY":
                    return "Survey";
                case "LAUNCHER":
                    return "Launcher";
            }

            return "";
        }
    }
}
