/*
 * Tracks goals defined by "send_goal" actions in the app definition by evaluating each rule's
 * expression once per second on a worker thread. A goal is sent with its resolved attributes plus
 * the user attributes when a rule goes from unmatched to matched. The constructor loads the rules
 * and the element references, registers for foreground broadcasts, and starts sampling only if at
 * least one rule exists. Foreground and background events then start and stop sampling. A Timer
 * posts the sampling task to the WorkerThread, and the running and evaluating flags stop work
 * after stopSampling and skip ticks that would overlap. refresh reloads both rules and expressions
 * from the same config.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleBasedGoalTracker implements EventBus.BroadcastListener {

  private ArrayList<RuleGoal> rules;
  private Runnable samplingTask;
  private WorkerThread sampler;
  /**
   * True while a timer task is scheduled. Queued sampling tasks also check it, so they do nothing
   * after stopSampling.
   */
  private AtomicBoolean running;
  /**
   * Set while evaluateRules runs, so a tick that arrives during a slow evaluation is dropped
   * rather than run concurrently.
   */
  private AtomicBoolean evaluating;
  private Timer timer;
  private AppDefinition config;

  public RuleBasedGoalTracker(AppDefinition config) {
    rules = new ArrayList<>();
    samplingTask = null;
    running = new AtomicBoolean(false);
    evaluating = new AtomicBoolean(false);

    EventBus.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");

    this.config = config;
    this.loadRules();
    this.loadExpressions();

    sampler = new WorkerThread("RuleBasedGoal");

    if(!rules.isEmpty()) this.startSampling();
  }

  /**
   * Expects a value such as "$ATT_12" and uses the segment after the first underscore ("12") as
   * the id of a GetterInfo. Getters starting with ABBI, APP_PUBLIC or APP are resolved through
   * ExpressionEvaluator; any other getter is used literally. No match, or a value without an
   * underscore (the thrown exception is caught), gives "".
   */
  private String resolveValue(String value) {
    String attributeValue = "";
    try {
      String id = value.split("_")[1];

      ArrayList<GetterInfo> list = config.getAttributes();

      if(list != null) {
        for (int i = 0; i < list.size(); i++) {
          GetterInfo info = list.get(i);
          String infoId = info.getId();
          if (infoId != null && infoId.equals(id)) {
            String getter = info.getGetter();
            if(getter != null) {
              if (getter.startsWith("ABBI")) {
                return ExpressionEvaluator.findAbbiValue(String.valueOf(getter));
              } else if (getter.startsWith("APP_PUBLIC")) {
                return ExpressionEvaluator.findPublicAppValue(String.valueOf(getter));
              } else if (getter.startsWith("APP")) {
                return ExpressionEvaluator.extractAppValue(String.valueOf(getter));
              } else {
                attributeValue = getter;
              }
            }

          }
        }
      }
    } catch (Exception e) {
      Logger.error("stopSampling#run() error: " + e.getMessage());
    }

    return attributeValue;
  }

  /**
   * Returns null when the rule has no attributes or any lookup throws. In both cases
   * sendGoalIfMatched sends no goal for that rule. Each value is resolved by its prefix, in the
   * same order as resolveValue, and keeps its original key.
   */
  private HashMap<String, Object> buildAttributes(RuleGoal rule) {
    String key;
    Object value;
    Iterator<String> iterator;

    try {
      if (rule.getAttributes() == null) {
        return null;
      }
      iterator = rule.getAttributes().keys();
      HashMap<String, Object> map = new HashMap<>();
      while (iterator.hasNext()) {
        key = iterator.next();
        value = rule.getAttributes().getString(key);
        if (value.toString().startsWith("ABBI")) {
          value = ExpressionEvaluator.findAbbiValue(String.valueOf(value));
        } else if (value.toString().startsWith("APP_PUBLIC")) {
          value = ExpressionEvaluator.findPublicAppValue(String.valueOf(value));
        } else if (value.toString().startsWith("APP")) {
          value = ExpressionEvaluator.extractAppValue(String.valueOf(value));
        } else if (value.toString().startsWith("$ATT")) {
          value = resolveValue((String) value);
        }
        map.put(key, value);
      }
      return map;
    } catch (Exception e) {
      Logger.error(e.toString());
    }
    return null;
  }

  private void sendGoalIfMatched(Boolean isMatch, RuleGoal rule) {
    try {
      // Sends only on a false-to-true transition. Because the matched flag is rewritten on every
      // evaluation, a rule that turns false and then true again sends another goal.
      if (!rule.isMatched() && isMatch) {
        Map<String, Object> attributes = buildAttributes(rule);
        Map<String, Object> userMap =  SessionManager.getInstance().getUserAttributes().getAttributes();
        if (attributes != null) {
          attributes.put("users", userMap);
          AbbiSdkManager.sendGoal(rule.getGoalId(), attributes, "RBG");
          String logAttributes = attributes.toString();
          Logger.debug("Rule Base Goals Event Sent, goal-id:" + rule.getGoalId() + " Attribute: " + logAttributes);
        }
      }
      // If anything above throws, this line is skipped, so the rule keeps its old state and the
      // send is retried on the next tick.
      rule.setMatched(isMatch);
    }
    catch (Exception e) {
      Logger.error(e.toString());
    }
  }

  /**
   * Replaces the current rules with those from the config, so refresh does not duplicate them.
   */
  private void loadRules() {
    try {
      rules.clear();
      JSONArray actions = config.getActions();

      if (actions != null) {
        for (int i = 0; i < actions.length(); i++) {
          JSONObject actionJson = actions.getJSONObject(i);
          String type = actionJson.optString("type");
          // Other action types, and send_goal actions without a goal_id, are not tracked.
          if (type.equals("send_goal") && !TextUtils.isEmpty(actionJson.optString("goal_id"))) {
            RuleGoal rule = new RuleGoal(actionJson);
            rules.add(rule);
            String log = "Start tracking rule-based goal from server: \nID: " + rule.getGoalId() + " ; Expression: " + ((rule.getExpression() != null) ? rule.getExpression() : "") + " ; Atts: " +((rule.getAttributes() != null) ? rule.getAttributes() : "");
            Logger.info(log);
          }

        }
      }
    } catch (Exception e) {
      Logger.error("setRuleBaseArrayList, " + e.toString());
    }
  }

  /**
   * Collects interacted-element references from every action's expression, not only goal actions,
   * and passes them with the config's elements to ElementStateManager.
   */
  private void loadExpressions() {
    List<String> elements = new ArrayList<>();
    String expr;

    JSONArray actions = config.getActions();

    // An action with no expression throws and is skipped alone; a null actions array loads no
    // expressions.
    for (int i = 0; actions != null && i < actions.length(); i++) {
      try {
        JSONObject action = actions.getJSONObject(i);
        expr = action.getString("expression");
        elements.addAll(ViewUtils.parseInteractedElements(expr));
      } catch (Exception ex) {
      Logger.error(ex.getMessage());
      }
    }

    ElementStateManager.getInstance().updateElements(elements, config.getElements(), 0);
  }

  private void evaluateRules() {
    try {
      for (RuleGoal rule : rules) {
        String expr = rule.getExpression();
        if (expr == null) continue;
        expr = ExpressionEvaluator.evaluateExpression(expr);
        // parseBoolean treats only "true" (any case) as a match; null or any other result counts
        // as no match. An exception here ends this tick for all the remaining rules.
        boolean isMatch = 	Boolean.parseBoolean(JsExpressionEvaluator.evaluate(expr));
        sendGoalIfMatched(isMatch, rule);
      }
    } catch (Exception e) {
      Logger.error("evalExpr, " + e.toString());
    }
  }

  /**
   * The Runnable is built once and reused. compareAndSet on running makes repeated foreground
   * events schedule only one timer task, starting now and repeating every 1000 ms.
   */
  synchronized private void startSampling() {
    try{
      if (samplingTask == null) {
        samplingTask = new Runnable() {
          @Override
          public void run() {
            if (running.get() && evaluating.compareAndSet(false, true)) {
              evaluateRules();
              // Always reached, because evaluateRules catches its own exceptions; otherwise
              // evaluating would stay true and no later tick would evaluate.
              evaluating.set(false);
            }
          }
        };
      }
      if (running.compareAndSet(false, true)) {
        if (timer == null) {
          timer = new Timer();
        }
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // The Timer thread only posts, so evaluation runs on the sampler's thread and not the
            // Timer's.
            if (samplingTask != null) sampler.post(samplingTask);
          }
        }, new Date(), 1000);
      }
    }catch (Exception ex){
      Logger.error("failed to start sample " + ex.getMessage());
    }

  }

  public void refresh() {
    this.loadRules();
    this.loadExpressions();
  }

  @Override
  public void onEvent(String key, Bundle data) {
    Logger.verbose("onBroadcastEvent() called with key: %s", key);
    switch (key) {
      case "walkme.sdk.IS_APP_FOREGROUND":{
        // A missing flag defaults to true and is treated as foreground.
        if(data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true)) {
          Logger.debug("foreground startSample");
          this.startSampling();
        }else{
          Logger.debug("background stopSampling");
          this.stopSampling();
        }

        break;
      }
      default:
        break;
    }
  }

  public void stopSampling(){
    try {
      // Cleared first so that tasks already posted to the sampler return without evaluating.
      running.set(false);
      sampler.quit();
      if(timer != null){
        timer.cancel();
        // A cancelled Timer cannot be scheduled again, so it is dropped here and startSampling
        // creates a new one.
        timer = null;
      }
    }catch (Exception ex){
      Logger.error("failed to stop sample " + ex.getMessage());
    }
  }
}
