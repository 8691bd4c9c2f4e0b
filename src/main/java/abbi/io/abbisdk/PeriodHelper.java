package abbi.io.abbisdk;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class PeriodHelper {
    public static Long computeExpiry() {
        AppDefinition config = SdkCore.getInstance().getConfig();
        // When the maybe frequency type is 'days', the configured interval is used. Otherwise it
        // picks a random 1 to 5 days, since nextInt(5) gives 0 to 4.
        int days =config != null && config.getMaybeFrequencyType() != null
                && config.getMaybeFrequencyType().equals("days") ?
                config.getMaybeFrequencyInterval() : (new Random().nextInt(5) + 1);

        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Adds calendar days, so an interval of 3 gives the same clock time three days later,
        // returned in milliseconds.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        Date newDate = calendar.getTime();
        return  newDate.getTime();
    }

    private static String normalizePeriodUnit(String periodUnit){
        switch (periodUnit){
            case "sessions":
                return "session";
            case "days":
            case "weeks":
            case "months":
                return "time";
            default:
                return periodUnit;
        }
    }

    public static boolean isMaybeDue(Long promotionId) {
        StateRecord record = SdkPreferences.getInstance().getPromos().get(promotionId);
        Long nextime =record != null ? record.getTime() : null;
        String state =record != null ? record.getState() : null;

        Long now = new Date().getTime();

        return  nextime != null && state != null &&
                state.equals("abbi://maybe") && now >= nextime;
    }

    public static boolean isPeriodPassed(Long promotionId, int interval, String periodUnit){
        try {
            // Days, weeks and months are measured from the stored time. With no stored time, 0 is
            // used, so the period is counted from the epoch.
            if (normalizePeriodUnit(periodUnit).equals("time")){
                StateRecord stateRecord = SdkPreferences.getInstance().getPromos().get(promotionId);
                Long stateTime = stateRecord != null ? stateRecord.getTime() : null;
                return isTimePeriodPassed(stateTime != null ? stateTime : 0, interval, periodUnit);
            }
            else if (normalizePeriodUnit(periodUnit).equals("session")){
                Integer sessionCounter = SdkPreferences.getInstance().getSessionCounters().get(promotionId);
                // With no session counter the period counts as passed. Otherwise the counter must
                // exceed the interval, so interval 3 needs 4.
                return sessionCounter == null || sessionCounter > interval;
            }
        }
        catch (Exception e){
            // Errors count as passed, including a null unit hitting the switch. Unknown units
            // reach the final return true.
            Logger.error("Failed to check if period passed " + e.getMessage());
            return true;
        }
        return true;
    }

    private static boolean isTimePeriodPassed(Long stateTime, int interval, String periodUnit){
        Long now = new Date().getTime();
        Long targetTime = 0L;
        switch (periodUnit) {
            case "days":
                // The 1000L makes the product long, so large intervals do not overflow int. Months
                // count as 30 days, and an interval of 2 days adds 172,800,000 ms.
                targetTime = stateTime + 60 * 60 * 1000L * 24 * interval;
                break;
            case "weeks":
                targetTime = stateTime + 60 * 60 * 1000L * 24 * 7 * interval;
                break;
            case "months":
                targetTime = stateTime + 60 * 60 * 1000L * 24 * 30 * interval;
                break;

        }

        return now >= targetTime;
    }
}
