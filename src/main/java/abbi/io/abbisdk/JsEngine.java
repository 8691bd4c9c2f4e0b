package abbi.io.abbisdk;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.math.BigDecimal;

/**
 * Evaluates a resolved campaign or goal expression as JavaScript (Rhino, interpreted) and gives
 * the result as a number: true is 1, false is 0.
 */
public class JsEngine {

    public BigDecimal evaluate(String formula) {
        Context cx = Context.enter();
        try {
            // Level -1 makes Rhino interpret the script instead of compiling it to JVM bytecode,
            // which Android cannot load.
            cx.setOptimizationLevel(-1);
            // The safe standard objects leave Java classes and packages out of the script's scope.
            Scriptable scope = cx.initSafeStandardObjects();
            Object result = cx.evaluateString(scope, formula, "expression", 1, null);
            if (result instanceof Boolean) {
                return ((Boolean) result) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            double number = Context.toNumber(result);
            // A result with no numeric value, such as undefined or a word, becomes 0.
            if (Double.isNaN(number)) {
                return BigDecimal.ZERO;
            }
            // An infinite result, e.g. from 1/0, makes BigDecimal.valueOf throw
            // NumberFormatException.
            return BigDecimal.valueOf(number);
        } finally {
            // This pairs with enter on the same thread, even when the script throws.
            Context.exit();
        }
    }
}
