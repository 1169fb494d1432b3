/*
 * Keeps one consent-gated push binding in the matou_push preferences and turns business
 * notifications into one-time receipts that reopen MainActivity. createReceiptIntent records a
 * receipt with a random capability token and returns a PendingIntent whose action ends in that
 * token. handleNotificationIntent later matches an incoming action to a receipt, stores its task,
 * binding and category in pendingPayload, and strips the capability so it cannot be used again.
 * takePendingPayload hands that payload out once, rechecking the category against the current
 * binding. A binding change, clearBinding and category opt-outs cancel outstanding receipts, while
 * pendingBindingId, pendingPayload and proofs are static and shared by every instance.
 */
package app.push;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import ink.rabbits.chip.MainActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusinessPushManager {
    /**
     * Unless a bindingId is checked against this value with Objects.equals, saveBinding will only
     * refresh the stored binding; saveBinding and clearBinding reset it to null.
     */
    public static String pendingBindingId;
    /**
     * Holds the task, binding and category of the last redeemed receipt until takePendingPayload
     * consumes it; it is typed as Object and cast to a Map on read.
     */
    public static Object pendingPayload;
    /**
     * Only these five names can be toggled or get receipts; isCategoryAllowed and
     * setCategoryPreferences reject any other category.
     */
    public static final Set<String> allowedCategories = SetsKt.setOf("team", "score", "replies", "whisper", "nudge");
    /**
     * Challenges keyed by binding id; takeProof reads them, and they are emptied whenever a
     * binding is saved or cleared.
     */
    public static final LinkedHashMap<String, Challenge> proofs = new LinkedHashMap<>();
    public final Context context;

    public BusinessPushManager(Context context) {
        this.context = context;
    }

    /**
     * Needs a live binding whose id is checked against bindingId with Objects.equals, a known
     * category, and a category preference that is on. The preference defaults to on except for
     * nudge, so with nothing stored team returns true and nudge returns false.
     */
    public final boolean isCategoryAllowed(String bindingId, String category) {
        Map<String, Object> binding = loadBinding();
        return Objects.equals(binding != null ? binding.get("bindingId") : null, bindingId) && allowedCategories.contains(category) && getPreferences().getBoolean("category_".concat(category), !category.equals("nudge"));
    }

    public final void cancelReceipt(JSONObject receipt) throws JSONException {
        context.getSystemService(NotificationManager.class).cancel(receipt.optString("task"), 0);
        // Redeemed or opted-out receipts have no capability, and buildReceiptIntent would throw
        // without one.
        if (receipt.has("capability")) {
            // Rebuilds the action and request code 0 used at creation, so the lookup targets the
            // PendingIntent made for this receipt.
            PendingIntent activity = PendingIntent.getActivity(context, 0, buildReceiptIntent(receipt), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (activity != null) {
                activity.cancel();
            }
        }
    }

    public final void cancelAllReceipts() throws JSONException {
        JSONArray receipts = loadReceipts();
        int length = receipts.length();
        for (int i = 0; i < length; i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            cancelReceipt(receipt);
        }
        // The stored list is removed only after every receipt was cancelled; a JSONException on a
        // malformed entry leaves it in place, and a failed commit throws IllegalStateException.
        if (!getPreferences().edit().remove("receipts").commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    public final Intent buildReceiptIntent(JSONObject receipt) throws JSONException {
        Intent intent = new Intent(context, MainActivity.class);
        // The capability UUID makes each receipt's action distinct, so receipts never share a
        // PendingIntent; getString throws JSONException if capability is absent.
        intent.setAction("ink.rabbits.chip.OPEN_BUSINESS_PUSH." + receipt.getString("capability"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public final void saveReceipts(JSONArray receipts) {
        // Writes synchronously and throws if the write fails, so callers never go on with an
        // unsaved list.
        if (!getPreferences().edit().putString("receipts", receipts.toString()).commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    public final JSONArray loadReceipts() {
        try {
            // A missing key yields an empty list, and any parse failure also falls back to an
            // empty list instead of throwing.
            return new JSONArray(getPreferences().getString("receipts", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Accepts 1 to 128 characters, each a letter or digit by Character.isLetterOrDigit (non-ASCII
     * letters included) or an underscore or hyphen. Example: "user_42-a" passes, "" and "a.b"
     * fail.
     */
    public static boolean isValidId(String id) {
        boolean valid;
        if (1 <= id.length() && id.length() < 129) {
            int length = id.length();
            int i = 0;
            while (true) {
                if (i >= length) {
                    valid = true;
                    break;
                }
                char charAt = id.charAt(i);
                if (Character.isLetterOrDigit(charAt) || "_-".indexOf(charAt) >= 0) {
                    i++;
                } else {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                return true;
            }
        }
        return false;
    }

    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("matou_push", Context.MODE_PRIVATE);
    }

    public final PendingIntent createReceiptIntent(String taskId, String bindingId, String category) throws JSONException {
        // Returns null without touching storage when the task id is malformed or the category is
        // not allowed for a live binding with this id.
        if (!isValidId(taskId) || !isCategoryAllowed(bindingId, category)) {
            return null;
        }
        long currentTimeMillis = System.currentTimeMillis();
        JSONArray receipts = loadReceipts();
        int length = receipts.length();
        // Only one receipt may exist per task
        boolean isNewTask = false;
        int i = 0;
        while (true) {
            if (i >= length) {
                isNewTask = true;
                break;
            } else if (Objects.equals(receipts.getJSONObject(i).optString("task"), taskId)) {
                break;
            } else {
                i++;
            }
        }
        if (!isNewTask) {
            return null;
        }
        JSONArray kept = new JSONArray();
        int receiptCount = receipts.length();
        for (int j = 0; j < receiptCount; j++) {
            JSONObject receipt = receipts.getJSONObject(j);
            // Keeps receipts younger than 86,400,000 ms (24 hours) and cancels the rest; a receipt
            // without an at value reads as 0 and is pruned.
            if (currentTimeMillis - receipt.optLong("at") < 86400000) {
                kept.put(receipt);
            } else {
                cancelReceipt(receipt);
            }
        }
        // Drops the oldest entries until fewer than 256 remain, so the list holds at most 256
        // after appending. Example: 256 kept become 255, then 256 with the new record.
        while (kept.length() >= 256) {
            JSONObject oldest = kept.getJSONObject(0);
            cancelReceipt(oldest);
            kept.remove(0);
        }
        JSONObject record = new JSONObject().put("task", taskId).put("binding", bindingId).put("category", category).put("capability", UUID.randomUUID().toString()).put("at", currentTimeMillis);
        kept.put(record);
        // Saved before the PendingIntent is created, so a failed commit throws and no intent is
        // returned.
        saveReceipts(kept);
        Intent receiptIntent = buildReceiptIntent(record);
        return PendingIntent.getActivity(context, 0, receiptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final void handleNotificationIntent(Intent intent) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.startsWith("ink.rabbits.chip.OPEN_BUSINESS_PUSH.")) {
                    ComponentName component = intent.getComponent();
                    if (Objects.equals(component != null ? component.getClassName() : null, MainActivity.class.getName())) {
                        ComponentName component2 = intent.getComponent();
                        String packageName = component2 != null ? component2.getPackageName() : null;
                        if (Objects.equals(packageName, context.getPackageName()) && context.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel channel = BusinessNotificationChannel.find(context.getSystemService(NotificationManager.class));
                                // A channel with no importance has been blocked by the user
                                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                                    return;
                                }
                            }
                            JSONArray receipts = loadReceipts();
                            int length = receipts.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject receipt = receipts.getJSONObject(i);
                                // Rebuilds each receipt's action from its capability and checks it
                                // against the incoming one; redeemed receipts lack a capability
                                // and are skipped, so a second tap finds nothing.
                                if (receipt.has("capability") && Objects.equals(buildReceiptIntent(receipt).getAction(), intent.getAction())) {
                                    long age = System.currentTimeMillis() - receipt.optLong("at");
                                    // Accepts ages from 0 to 86,400,000 ms inclusive; a negative
                                    // age from a clock set backwards is rejected.
                                    if (0 <= age && age < 86400001) {
                                        String bindingId = receipt.optString("binding");
                                        String category = receipt.optString("category");
                                        // Category and binding are rechecked at tap time; if they
                                        // fail, no payload is set and the receipt keeps its
                                        // capability.
                                        if (isCategoryAllowed(bindingId, category)) {
                                            pendingPayload = MapsKt.mapOf(new Pair<>("taskId", receipt.getString("task")), new Pair<>("bindingId", receipt.getString("binding")), new Pair<>("category", receipt.getString("category")));
                                            // Each receipt can be redeemed only once
                                            receipt.remove("capability");
                                            saveReceipts(receipts);
                                        }
                                    }
                                    // Stops at the first receipt whose action matches, whether or
                                    // not it was redeemed.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, such as a JSONException from getString, reaches the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    public final boolean saveBinding(String bindingId, String userId, long expiresAt) throws JSONException {
        // Refuses without consent, with a malformed binding or user id, or with an expiry at or
        // before now.
        if (!context.getSharedPreferences("matou_push", Context.MODE_PRIVATE).getBoolean("consent", false) || !isValidId(bindingId) || !isValidId(userId) || expiresAt <= System.currentTimeMillis()) {
            return false;
        }
        Map<String, Object> binding = loadBinding();
        boolean isPending = Objects.equals(pendingBindingId, bindingId);
        boolean committed = true;
        if (!isPending) {
            // Outside the pending case, both the stored binding id and user id must be checked
            // against the arguments, so this path can only refresh an existing binding.
            if (!(binding != null && Objects.equals(binding.get("bindingId"), bindingId)) || !Objects.equals(binding.get("userId"), userId)) {
                return false;
            }
        }
        // Moving to another binding id, or binding with none stored, cancels every receipt made
        // for the old one.
        if (!Objects.equals(binding != null ? binding.get("bindingId") : null, bindingId)) {
            cancelAllReceipts();
        }
        if (!getPreferences().edit().putString("binding_id", bindingId).putString("binding_user", userId).putLong("binding_expiry", expiresAt).commit()) {
            committed = false;
        }
        // Pending id and proofs are reset even when the commit fails; the return value reports
        // only the commit.
        pendingBindingId = null;
        proofs.clear();
        return committed;
    }

    public final Map<String, Object> loadBinding() {
        String bindingId;
        String string = getPreferences().getString("binding_id", "");
        String userId = "";
        if (string == null) {
            bindingId = userId;
        } else {
            bindingId = string;
        }
        String storedUser = getPreferences().getString("binding_user", userId);
        if (storedUser != null) {
            userId = storedUser;
        }
        long expiresAt = getPreferences().getLong("binding_expiry", 0);
        // Missing keys read as empty strings and 0, so an absent binding returns null; withdrawn
        // consent or a past expiry also hides a stored binding without deleting it.
        if (!context.getSharedPreferences("matou_push", Context.MODE_PRIVATE).getBoolean("consent", false) || bindingId.length() == 0 || userId.length() == 0 || expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return MapsKt.mapOf(new Pair<>("bindingId", bindingId), new Pair<>("userId", userId), new Pair<>("expiresAt", expiresAt));
    }

    public final void clearBinding() throws JSONException {
        // A failed commit throws before any in-memory state or receipt is touched.
        if (!getPreferences().edit().remove("binding_id").remove("binding_user").remove("binding_expiry").commit()) {
            throw new IllegalStateException("Check failed.");
        }
        pendingBindingId = null;
        proofs.clear();
        pendingPayload = null;
        cancelAllReceipts();
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    public final LinkedHashMap<String, Object> takePendingPayload() {
        Object payload = pendingPayload;
        // Cleared before validation, so the payload is handed out at most once even when rejected.
        pendingPayload = null;
        LinkedHashMap<String, Object> result = null;
        if (payload != null) {
            String bindingId = (String) ((Map<?, ?>) payload).get("bindingId");
            if (bindingId == null) {
                bindingId = "";
            }
            String category = (String) ((Map<?, ?>) payload).get("category");
            // Rechecked because the binding or category preference may have changed since the tap.
            if (!isCategoryAllowed(bindingId, category != null ? category : "")) {
                payload = null;
            }
            if (payload != null) {
                result = new LinkedHashMap<>();
                // The returned copy keeps taskId and bindingId and leaves out category.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) payload).entrySet()) {
                    if (!Objects.equals(entry.getKey(), "category")) {
                        result.put((String) entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return result;
    }

    public final Map<String, Object> takeProof() {
        String bindingId;
        if (!context.getSharedPreferences("matou_push", Context.MODE_PRIVATE).getBoolean("consent", false) || (bindingId = pendingBindingId) == null) {
            return null;
        }
        Challenge challenge = proofs.get(bindingId);
        if (challenge == null) {
            return null;
        }
        long age = System.currentTimeMillis() - challenge.receivedAt;
        // Valid for 0 to 300,000 ms (5 minutes) inclusive; a valid proof stays stored and can be
        // read again, while a stale or future-dated one is removed.
        if (0 <= age && age < 300001) {
            return MapsKt.mapOf(new Pair<>("bindingId", bindingId), new Pair<>("proof", challenge.proof));
        }
        proofs.remove(bindingId);
        return null;
    }

    public final void setCategoryPreferences(LinkedHashMap<String, Boolean> values) throws JSONException {
        Set<String> keySet = values.keySet();
        // Every key must be a known category, else IllegalArgumentException is thrown before
        // anything is written; an empty map passes.
        if (keySet == null || !keySet.isEmpty()) {
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                if (!allowedCategories.contains(it.next())) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        for (Map.Entry<String, Boolean> entry : values.entrySet()) {
            editor.putBoolean("category_" + entry.getKey(), entry.getValue().booleanValue());
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Check failed.");
        }
        JSONArray receipts = loadReceipts();
        int length = receipts.length();
        int i = 0;
        while (i < length) {
            JSONObject receipt = receipts.getJSONObject(i);
            // Only categories switched off in this call affect receipts; those set to true or
            // absent from values are left alone.
            if (Objects.equals(values.get(receipt.optString("category")), Boolean.FALSE)) {
                cancelReceipt(receipt);
                // Without its capability the receipt can no longer be redeemed, and a pending
                // payload for the same task is dropped as well.
                receipt.remove("capability");
                Object payload = pendingPayload;
                if (Objects.equals(payload != null ? ((Map<?, ?>) payload).get("taskId") : null, receipt.optString("task"))) {
                    pendingPayload = null;
                }
            }
            i++;
        }
        // The list is saved once, after every receipt is processed.
        saveReceipts(receipts);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
