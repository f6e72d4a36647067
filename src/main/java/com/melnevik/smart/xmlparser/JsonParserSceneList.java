/*
 * Reads pages of scenes from the host into Scene objects and builds the scene commands: list a
 * range, run, add, change and delete. parseScene and sceneRecord map the same [index,name,actions]
 * layout, and each builder wraps its arguments through build as [cmd,[...]].
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Scenes on the wire: a scene is [index,name,[[deviceId,nodeId,keyId,timeout,cmd],...]]; a page
 * is [cmd,[[sum,start,count],scene,...]].
 */
public class JsonParserSceneList extends JsonParserPage {
	public List<Scene> parserXml(String json) throws Exception {
		JSONArray page = page(json);
		List<Scene> scenes = new ArrayList<Scene>();
		// Scenes sit at positions 1 to the header's count.
		for (int i = 1; i <= getCount(); i++)
			scenes.add(parseScene(page.getJSONArray(i)));
		return scenes;
	}

	/** A stored record; a broken one gives an empty scene. */
	public static Scene parseScene(String record) {
		try {
			return parseScene(new JSONArray(record));
		} catch (JSONException e) {
			// A record that is not valid JSON or misses a field gives an empty Scene instead of an
			// exception.
			return new Scene();
		}
	}

	static Scene parseScene(JSONArray a) throws JSONException {
		Scene s = new Scene();
		s.index = a.getInt(0);
		s.name = a.getString(1);
		JSONArray acts = a.getJSONArray(2);
		for (int i = 0; i < acts.length(); i++) {
			JSONArray x = acts.getJSONArray(i);
			s.actions.add(new SceneAction(x.getInt(0), x.getInt(1), x.getInt(2), x.getInt(3), x.getInt(4)));
		}
		// actionNum comes from the actions actually parsed, not from any count on the wire: a
		// scene with three action arrays gets 3.
		s.actionNum = s.actions.size();
		return s;
	}

	public static JSONArray sceneRecord(Scene s) {
		return new JSONArray().put(s.index).put(s.name).put(actions(s.actions));
	}

	private static JSONArray actions(List<SceneAction> list) {
		JSONArray acts = new JSONArray();
		for (SceneAction x : list)
			acts.put(new JSONArray().put(x.deviceId).put(x.nodeId).put(x.keyId).put(x.timeout).put(x.timeoutCmdId));
		return acts;
	}

	private static String build(int cmd, JSONArray args) {
		// Every command shares this [cmd,args] shape.
		return new JSONArray().put(cmd).put(args).toString();
	}

	public static String buildControlSceneJson(int cmd, int index) {
		return build(cmd, new JSONArray().put(index));
	}

	public static String buildGetSceneListJson(int cmd, int start, int end) {
		return build(cmd, new JSONArray().put(start).put(end));
	}

	public static String buildDelScene(int cmd, Scene scene) {
		return build(cmd, new JSONArray().put(scene.index));
	}

	/** A new scene: [cmd,[name,[actions]]]; the host answers its index. */
	public static String buildAddScene(int cmd, int actionNum, String name, List<SceneAction> actions) {
		// No index is sent for a new scene; only the name and the action arrays go out.
		return build(cmd, new JSONArray().put(name).put(actions(actions)));
	}

	public static String buildSetSceneXml(int cmd, Scene scene) {
		// Changing a scene sends the full record, index included, in the layout parseScene reads.
		return build(cmd, sceneRecord(scene));
	}
}
