package com.melnevik.smart.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene of a host: its index, name and one action per joined device.
 */
public class Scene implements Serializable {
	private static final long serialVersionUID = 1L;
	public int index;
	public String name = "";
	public int actionNum;
	public List<SceneAction> actions = new ArrayList<SceneAction>();

	public Scene() {
	}
}
