/*
 * Evaluates a JavaScript expression with one JsEngine shared by all callers and reports the
 * outcome as the string "true" or "false".
 */
package abbi.io.abbisdk;

public class JsExpressionEvaluator {
    private static JsEngine engine = new JsEngine();

    public JsExpressionEvaluator() {
    }

    public static String evaluate(String formula) {
        try {
            String result = "true";

            if (formula.isEmpty()) {
                Logger.verbose("Expression is empty, return true");
                return result;
            }

            try {
                // An integer value below 1, such as 0 or -3, gives "false", and an engine error
                // also gives "false". An empty formula gives "true", and a null formula fails at
                // isEmpty, so the outer catch also returns "true".
                int resultVal = engine.evaluate(formula).toBigInteger().intValue();

                if (resultVal < 1) {
                    result = "false";
                }

                Logger.info("JS Eval Result : [exp : [" + formula + " , res : " + result + "]");
            } catch (Exception exc) {
                Logger.error("Failed to evalJS : " + exc.getLocalizedMessage());
                result = "false";
            }

            return "" + result;
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("===ERR evalJS " + formula + " , " + e.getLocalizedMessage());
            return "true";
        }
    }
}
