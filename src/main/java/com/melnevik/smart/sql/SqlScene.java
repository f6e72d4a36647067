/*
 * Converts each Scene to JSON text with JsonParserSceneList.sceneRecord for the scenes table and
 * back with parseScene on read, keyed by the scene's index.
 */
package com.melnevik.smart.sql;

import android.content.Context;

import com.melnevik.smart.data.Scene;
import com.melnevik.smart.xmlparser.JsonParserSceneList;

import java.util.ArrayList;
import java.util.List;

/** The stored scenes of a user's hosts, with their actions. */
public class SqlScene {
	private final RecordTable table;

	public SqlScene(Context context, String userId) {
		table = new RecordTable(context, "scenes", userId);
	}

	public List<Scene> getScenes(String guid) {
		List<Scene> scenes = new ArrayList<Scene>();
		for (String record : table.get(guid))
			scenes.add(JsonParserSceneList.parseScene(record));
		return scenes;
	}

	/**
	 * Rewrites the host's scenes in one transaction, pairing each record with its scene's index;
	 * scenes sharing an index leave only the last one.
	 */
	public void resetSceneList(List<Scene> scenes, String guid) {
		List<String> records = new ArrayList<String>();
		List<Integer> indexes = new ArrayList<Integer>();
		for (Scene s : scenes) {
			records.add(JsonParserSceneList.sceneRecord(s).toString());
			indexes.add(s.index);
		}
		table.reset(records, indexes, guid);
	}

	/**
	 * Replaces any stored scene with the same index.
	 */
	public void insertScene(Scene scene, String guid) {
		table.insert(scene.index, JsonParserSceneList.sceneRecord(scene).toString(), guid);
	}

	/**
	 * Only scene.index picks the row to delete.
	 */
	public void deleteScene(Scene scene, String guid) {
		table.delete(scene.index, guid);
	}
}
