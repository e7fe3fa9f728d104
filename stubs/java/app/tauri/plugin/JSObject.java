// Stand-in for Tauri's Android plug-in API, which no registry serves: a command's JSON result.
package app.tauri.plugin;

import org.json.JSONObject;

public class JSObject extends JSONObject {
}
