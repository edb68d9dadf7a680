/*
 * Tracks which camera effect is selected: one of seven fixed decoration groups, and a position in
 * that group's effect list. The list is rebuilt from the decorations and reordered per group on
 * each call, so pos only means something against the current group. The constructor also publishes
 * the object as the shared instance.
 */
package mobi.fenririx.mobile.ui.camera2;

import java.util.ArrayList;
import java.util.Random;

import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.Effect;
import mobi.fenririx.mobile.decorations.Group;

public class CameraEffectManager {

	private static CameraEffectManager instance;

	private ArrayList<Group> effectGroups = new ArrayList<Group>();

	private Decorations decorations;

	/**
	 * Stays -1 until initialize, shuffle or setGroup picks a position; calling nextEffect from -1
	 * gives 0.
	 */
	private int pos = -1;
	private int group = 0;

	private Random randomizer;

	public CameraEffectManager(Decorations decorations) {
		this.decorations = decorations;

		effectGroups.add(decorations.getGroups().get(Decorations.GROUP_COLORS));
		effectGroups.add(decorations.getGroups().get(Decorations.GROUP_BOKEH));
		effectGroups.add(decorations.getGroups().get(Decorations.GROUP_LIGHT_LEAKS));
		effectGroups.add(decorations.getGroups().get(Decorations.GROUP_FLOWERS));
		effectGroups.add(decorations.getGroups().get(Decorations.GROUP_KEEP_CALM));
		effectGroups.add(decorations.getGroups().get(Decorations.GROUP_VD_1));
		effectGroups.add(decorations.getGroups().get(Decorations.GROUP_VD_2));

		CameraEffectManager.instance = this;

		randomizer = new Random();
	}
	
	public static CameraEffectManager getInstance(){
		return instance;
	}

	public int effectsCount() {
		return effects().size();
	}

	public boolean uninitialized() {
		return pos == -1;
	}

	public void initialize() {
		shuffle();
	}

	public int getEffect() {
		ArrayList<Effect> effects = effects();
		return effects.get(pos).id;
	}

	/**
	 * Group index 0 keeps only the listed ids, in that order, skipping any that are missing. Group
	 * 1 keeps its first 15 effects and needs at least 15. Other groups pass through unchanged.
	 */
	private ArrayList<Effect> rearrange(int pageId, ArrayList<Effect> list) {
		if (pageId == 0) {
			ArrayList<Effect> result = new ArrayList<Effect>();

			for (int id : new int[] { 26, 24, 27, 31, 25, 32, 36, 70, 73, 74, 75, 76, 77, 78, 79 }) {
				for (Effect e : list) {
					if (e.id == id) {
						result.add(e);
						break;
					}
				}
			}

			return result;
		} else if (pageId == 1) {
			return new ArrayList<Effect>(list.subList(0, 15));
		}

		return list;
	}

	public void nextEffect() {
		ArrayList<Effect> effects = effects();
		// Wraps around: with 15 effects, pos 14 becomes 0.
		pos = (pos + 1) % effects.size();
	}

	private ArrayList<Effect> effects() {
		ArrayList<Effect> effects = decorations.getEffects(effectGroups.get(group));
		return rearrange(group, effects);
	}

	public int getPosition() {
		return pos;
	}

	public void prevEffect() {
		ArrayList<Effect> effects = effects();
		// Adding size keeps the value non-negative: with 15 effects, pos 0 becomes 14.
		pos = (effects.size() + pos - 1) % effects.size();
	}

	public void setGroup(int group) {
		this.group = group;
		// A new random position is drawn because the old one may not exist in the new group's
		// list.
		initialize();
	}

	public int getCurrentGroup() {
		return this.group;
	}

	public int groupCount() {
		return effectGroups.size();
	}

	public Group getGroup(int position) {
		return effectGroups.get(position);
	}

	public void shuffle() {
		ArrayList<Effect> effects = effects();
		// An empty effect list makes nextInt throw.
		pos = randomizer.nextInt(effects.size());
	}



}
