/*
 * Exposes an accessibility tree read through native methods as Bundles shaped like Android
 * accessibility nodes, and forwards node actions back to native code, only when the activity
 * belongs to the package in PACKAGE. handle chooses the operation: snapshot parses the JSON from
 * nativeSnapshot, maps each node's action names to AccessibilityNodeInfo action ids and its role
 * number to a class string, and action turns a node id string into an int before calling
 * nativeReplaceText or nativeAction. An Exception thrown by either path becomes an empty node list
 * or a false result, so the caller receives a Bundle whenever the package matches.
 */
package top.drararen.blackbox.app.hosted;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WpsAccessibility {
    private static final String PACKAGE = "cn.wps.moffice_hd";

    private WpsAccessibility() {
    }

    /**
     * Returns null when the activity is not supported, which is distinct from the fallback Bundle
     * returned when an operation fails.
     */
    public static Bundle handle(Activity activity, Bundle request) {
        if (!supports(activity)) return null;
        try {
            // A missing operation reads as "" and reaches the default branch, whose exception is
            // caught below and answered with result false.
            switch (request.getString("operation", "")) {
                case "snapshot":
                    return snapshot();
                case "action":
                    Bundle result = new Bundle();
                    result.putBoolean("result", action(
                            request.getString("node"),
                            request.getInt("action"),
                            request.getBundle("arguments")));
                    return result;
                default:
                    throw new IllegalArgumentException("Unknown accessibility operation");
            }
        } catch (Exception e) {
            Log.w("ArctrlHosted", "WPS Qt accessibility unavailable", e);
            Bundle unavailable = new Bundle();
            if ("snapshot".equals(request.getString("operation"))) {
                unavailable.putParcelableArrayList("nodes", new ArrayList<Bundle>());
            } else {
                unavailable.putBoolean("result", false);
            }
            return unavailable;
        }
    }

    private static boolean supports(Activity activity) {
        return activity != null && PACKAGE.equals(activity.getPackageName());
    }

    private static Bundle snapshot() throws JSONException {
        // The native side returns UTF-8 encoded JSON, which is decoded before parsing.
        JSONObject tree = new JSONObject(new String(nativeSnapshot(), StandardCharsets.UTF_8));
        // A truncated tree is rejected as a whole rather than returned in part, so the caller sees
        // no nodes at all.
        if (tree.getBoolean("truncated")) {
            throw new IllegalStateException("WPS accessibility tree was truncated");
        }
        ArrayList<Bundle> nodes = new ArrayList<>();
        JSONArray source = tree.getJSONArray("nodes");
        for (int index = 0; index < source.length(); index++) {
            JSONObject input = source.getJSONObject(index);
            JSONArray box = input.getJSONArray("bounds");
            // The first four entries of bounds are copied in the order the native JSON gives them.
            int[] bounds = new int[]{
                    box.getInt(0), box.getInt(1), box.getInt(2), box.getInt(3)};
            int role = input.getInt("role");
            String name = input.getString("name");
            String objectClass = input.getString("objectClass");
            boolean editable = input.getBoolean("editable");
            Bundle node = new Bundle();
            node.putString("id", input.getString("id"));
            node.putString("parent", input.getString("parent"));
            node.putString("name", name);
            node.putString("text", input.getString("text"));
            node.putString("description", input.getString("description"));
            // class comes from the role number, while viewId keeps the raw objectClass string.
            node.putString("class", roleClass(role, objectClass));
            node.putString("viewId", objectClass);
            node.putIntArray("bounds", bounds);
            ArrayList<Integer> actions = new ArrayList<>();
            ArrayList<String> actionNames = new ArrayList<>();
            JSONArray qtActions = input.getJSONArray("actions");
            // Action names not listed below are dropped, so a node may end up with no actions.
            for (int actionIndex = 0; actionIndex < qtActions.length(); actionIndex++) {
                switch (qtActions.getString(actionIndex)) {
                    case "Press":
                    case "Toggle":
                        addAction(actions, actionNames, AccessibilityNodeInfo.ACTION_CLICK,
                                "click");
                        break;
                    case "SetFocus":
                        addAction(actions, actionNames, AccessibilityNodeInfo.ACTION_FOCUS,
                                "focus");
                        break;
                    case "ShowMenu":
                        addAction(actions, actionNames, AccessibilityNodeInfo.ACTION_LONG_CLICK,
                                "long-click");
                        break;
                    case "Scroll Down":
                    case "Next Page":
                        addAction(actions, actionNames, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
                                "scroll-forward");
                        break;
                    case "Scroll Up":
                    case "Previous Page":
                        addAction(actions, actionNames, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                                "scroll-backward");
                        break;
                    default:
                        break;
                }
            }
            node.putIntegerArrayList("actions", actions);
            node.putStringArrayList("actionNames", actionNames);
            // The snapshot carries no selection data, so both ends are -1.
            node.putInt("selectionStart", -1);
            node.putInt("selectionEnd", -1);
            node.putBoolean("enabled", input.getBoolean("enabled"));
            node.putBoolean("visible", input.getBoolean("visible"));
            node.putBoolean("editable", editable);
            // No node is ever marked as a password field.
            node.putBoolean("password", false);
            node.putBoolean("focusable", input.getBoolean("focusable"));
            node.putBoolean("focused", input.getBoolean("focused"));
            node.putBoolean("checked", input.getBoolean("checked"));
            node.putBoolean("checkable", input.getBoolean("checkable"));
            node.putBoolean("selected", input.getBoolean("selected"));
            nodes.add(node);
        }
        Bundle result = new Bundle();
        // exclusive is passed through from the tree level and is present only in a successful
        // snapshot.
        result.putBoolean("exclusive", tree.getBoolean("exclusive"));
        result.putParcelableArrayList("nodes", nodes);
        return result;
    }

    /**
     * Keeps ids and names parallel and free of duplicates: for ["Press", "Toggle", "SetFocus"] the
     * result is ids [ACTION_CLICK, ACTION_FOCUS] and names ["click", "focus"].
     */
    private static void addAction(
            ArrayList<Integer> ids, ArrayList<String> names, int id, String name) {
        if (!ids.contains(id)) {
            ids.add(id);
            names.add(name);
        }
    }

    /**
     * Listed role numbers map to fixed class names; any other role falls back to "qt." plus
     * objectClass, so role 99 with objectClass "QLabel" gives "qt.QLabel".
     */
    private static String roleClass(int role, String objectClass) {
        switch (role) {
            case 40:
                return "qt.ImageView";
            case 42:
                return "qt.EditText";
            case 44:
                return "qt.CheckBox";
            case 45:
                return "qt.RadioButton";
            case 48:
                return "qt.ProgressBar";
            case 43:
            case 56:
            case 57:
            case 58:
                return "qt.Button";
            case 67:
                return "qt.WebView";
            default:
                return "qt." + objectClass;
        }
    }

    /**
     * Returns false when the id cannot be parsed; otherwise the native call decides the result.
     */
    private static boolean action(String id, int action, Bundle arguments) {
        Integer nodeId = nativeId(id);
        if (nodeId == null) return false;
        // Setting text needs the text argument; with no arguments Bundle or no text, the call
        // returns false without reaching native code.
        if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
            CharSequence text = arguments == null
                    ? null
                    : arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
            return text != null
                    && nativeReplaceText(nodeId, text.toString().getBytes(StandardCharsets.UTF_8));
        }
        // All other action ids are passed to native code unchanged.
        return nativeAction(nodeId, action);
    }

    private static Integer nativeId(String id) {
        // An id is valid only as 'w' followed by exactly eight characters.
        if (id == null || id.length() != 9 || id.charAt(0) != 'w') return null;
        try {
            // Parsing as a long accepts all eight hex digits before truncating to int, so
            // "w0000002a" gives 42 and "wffffffff" gives -1; non-hex text gives null.
            return (int) Long.parseLong(id.substring(1), 16);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static native byte[] nativeSnapshot();
    private static native boolean nativeReplaceText(int nodeId, byte[] text);
    private static native boolean nativeAction(int nodeId, int action);
}
