/*
 * Persists game progress in the libGDX preferences held by Constants.prefs: flags, counters,
 * per-level board state, hearts, and sets of solved, unlocked, demo-enabled and ad-shown levels.
 * Per-level data is keyed by the level's timestamp from Constants.levels rather than by its array
 * index, so most callers pass an index that is looked up there first. Sets are stored as JSON
 * arrays and maps as JSON objects in one string property each, and every update reads the whole
 * value, changes it in memory, writes it back and flushes. Most readers turn a missing or empty
 * property into null or a default, and most scalar accessors catch exceptions and log a debug
 * message.
 */
package com.obvadex.circuit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.obvadex.utils.NImageTextButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistenceUtils {
	
	/**
	 * Property names for the solved-level and unlocked-level timestamp sets; both are read and
	 * written through getFlagedStages and saveFlagedStage.
	 */
	private static final String solvedStagesPropertyName = "bwezfdfeg2";
	private static final String unLockedStagesPropertyName = "asdfdwefewre";

	/**
	 * Slot 0 maps to the quick-save key and any other slot to "Save_" plus the number, so slot 3
	 * gives "Save_3".
	 */
	public static String getPersistenceKeyName(int stageIndex, int slotNum) {
		if (slotNum == 0){
			return "QuickSave";
		}else{
			return "Save_" + slotNum;
		}
	}

	/**
	 * An absent key and a read failure both count as not a super user; a super user sees every
	 * stage as unlocked in isStageLocked.
	 */
	public static boolean isSuperUser() {
		try {
			return Constants.prefs.contains("g23rsfafasf") ? Constants.prefs.getBoolean("g23rsfafasf")
					: false;
		} catch (Exception e) {
			Gdx.app.debug("get g23rsfafasf", "Error");
			return false;
		}
	}

	public static void setSuperUser() {
		try {
			Constants.prefs.putBoolean("g23rsfafasf", true);
			Constants.prefs.flush();
		} catch (Exception e) {
			Gdx.app.debug("set g23rsfafasf", "Error");
		}
	}

	/**
	 * Writes false rather than removing the key, so isSuperUser then reads false from the stored
	 * value.
	 */
	public static void clearSuperUser() {
		try {
			Constants.prefs.putBoolean("g23rsfafasf", false);
			Constants.prefs.flush();
		} catch (Exception e) {
			Gdx.app.debug("set g23rsfafasf", "Error");
		}
	}

	public static boolean isDemoDone() {
		try {
			return Constants.prefs.contains("isDemoDone") ? Constants.prefs.getBoolean("isDemoDone")
					: false;
		} catch (Exception e) {
			Gdx.app.debug("isDemoDone", "Error");
			return false;
		}
	}
	
	public static void setDemoDone(boolean demoDone){
		try {
			Constants.prefs.putBoolean("isDemoDone", demoDone);
			Constants.prefs.flush();
		} catch (Exception e) {
			Gdx.app.debug("setDemoDone", "Error");
		}
	}
	
	public static int getShowReviewStageNumIndex(){
		try {
			return Constants.prefs.contains("afw23wfewr") ? Constants.prefs.getInteger("afw23wfewr"): 0;
		} catch (Exception e) {
			Gdx.app.debug("get afw23wfewr", "Error");
			return 0;
		}
	}
	
	public static void saveShowReviewStageNumIndex(int reviewIndex){
		try {
			Constants.prefs.putInteger("afw23wfewr", reviewIndex);
			Constants.prefs.flush();
		} catch (Exception e) {
			Gdx.app.debug("save afw23wfewr", "Error");
		}
	}
	
	/**
	 * The index only advances while it stays inside Constants.REVIEW_STAGES_NUMBER; with a length
	 * of 3, a stored 2 becomes 3, fails the check and stays 2.
	 */
	public static void increaseShowReviewStageNumIndex(){
		int index = getShowReviewStageNumIndex();
		index ++;
		if(index < Constants.REVIEW_STAGES_NUMBER.length){
			saveShowReviewStageNumIndex(index);
		}
	}

	public static int getTotalSolvedStages() {
		try {
			return Constants.prefs.contains("jjytuyuw") ? Constants.prefs.getInteger("jjytuyuw")
					: 0;
		} catch (Exception e) {
			Gdx.app.debug("Load jjytuyuw", "Error");
			return 0;
		}
	}

	public static void saveTotalSolvedStages(int updatedTotalSolved) {
		try {
			Constants.prefs.putInteger("jjytuyuw", updatedTotalSolved);
			Constants.prefs.flush();
		} catch (Exception e) {
			Gdx.app.debug("save jjytuyuw", "Error");
		}
	}

	/**
	 * Counts a level only if it is not yet in the solved set, so this must run before
	 * saveSolvedStage for the same level; if it runs after, the check sees the level as solved and
	 * the total stays unchanged.
	 */
	public static void increaseTotalSolvedStages(int stageIndex) {
		try {
			if(!isStageSolved(stageIndex)){
				int totalSolved = getTotalSolvedStages();
				Constants.prefs.putInteger("jjytuyuw", totalSolved + 1);
				Constants.prefs.flush();
			}
		} catch (Exception e) {
			Gdx.app.debug("Save jjytuyuw", "Error");
		}
	}

	/**
	 * Blanks the whole board-state map, so getMap returns null and every restoreState call returns
	 * null until saveState writes again.
	 */
	public static void cleanAllState() {
		try {
			Constants.prefs.putString("awgavtad", "");
			Constants.prefs.flush();
		} catch (Exception e) {
			Gdx.app.debug("Clear awgavtad", "Error");
		}
	}

	/**
	 * Board state is stored under the level's timestamp, not its index. A missing or empty entry
	 * returns null and leaves shiftValues untouched.
	 */
	public static Map<Integer, List<Boolean>> restoreState(int levelIndex,
			List<Integer> shiftValues) {
		int timestamp = Constants.levels[levelIndex].getTimestamp();
		String key = Integer.toString(timestamp);
		Map<String, String> prefsMap = getMap("awgavtad");
		if (prefsMap == null || !prefsMap.containsKey(key)) {
			return null;
		}
		String stateStr = prefsMap.get(key);
		if (stateStr == null || stateStr.isEmpty()) {
			return null;
		}

		Map<Integer, List<Boolean>> rowMap = new HashMap<Integer, List<Boolean>>();
		// The layout is "row-bool,bool:...:shift,shift", with one colon-terminated segment per
		// row and the shift values last. For example, "1-true,false:2-false:3,0,5" gives
		// {1=[true,false], 2=[false]} and shift values [3,0,5].
		String[] rowStrs = stateStr.split(":");
		// The last segment is skipped here because it holds the shift values; with no colon at all
		// this loop adds no rows and the whole string is read as shift values.
		for (int i = 0; i < rowStrs.length - 1; i++) {
			// Only the first character is read as the row number, and the text after the dash
			// starts at index 2. Row keys must be a single digit 0-9 to round-trip.
			int rowNumber = Integer.parseInt(rowStrs[i].substring(0, 1));
			String[] isRedStrs = rowStrs[i].substring(2,
					rowStrs[i].length()).split(",");
			List<Boolean> isRedList = new ArrayList<Boolean>();
			for (int j = 0; j < isRedStrs.length; j++) {
				isRedList.add(Boolean.parseBoolean(isRedStrs[j]));
			}
			rowMap.put(rowNumber, isRedList);
		}

		shiftValues.clear();
		String[] shiftValueStrs = rowStrs[rowStrs.length - 1].split(",");
		for (int i = 0; i < shiftValueStrs.length; i++) {
			// Parsing is not wrapped in a try, so a non-numeric value throws NumberFormatException
			// out of restoreState.
			shiftValues.add(Integer.parseInt(shiftValueStrs[i]));
		}

		return rowMap;
	}

	/**
	 * This writes the layout that restoreState parses. Each row's last block ends with ':'
	 * instead of ',', so the shift values always form the final segment.
	 */
	public static void saveState(int levelIndex,
			Map<Integer, List<NImageTextButton>> rowBlocks,
			int[] shiftValues) {
		int timestamp = Constants.levels[levelIndex].getTimestamp();
		String key = Integer.toString(timestamp);

		// A null map stores an empty string for the level, which restoreState then treats as no
		// saved state.
		if (rowBlocks != null) {
			StringBuilder sb = new StringBuilder();
			Iterator<Map.Entry<Integer, List<NImageTextButton>>> iterator = rowBlocks
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, List<NImageTextButton>> row = iterator
						.next();
				sb.append(Integer.toString(row.getKey()));
				sb.append("-");
				for (int i = 0; i < row.getValue().size(); i++) {
					// For example, row 1 holding a red and a non-red button, with shifts {3,0,5},
					// yields "1-true,false:3,0,5".
					sb.append(row.getValue().get(i).isRed);
					sb.append((i != row.getValue().size() - 1) ? ","
							: ":");
				}
			}
			// Shift values follow the last row's colon, with commas between them and no trailing
			// separator.
			for (int i = 0; i < shiftValues.length; i++) {
				sb.append(shiftValues[i]);
				if (i != shiftValues.length - 1) {
					sb.append(",");
				}
			}
			saveMap(key, sb.toString(), "awgavtad");
		} else {
			try {
				saveMap(key, "", "awgavtad");
			} catch (Exception e) {
				Gdx.app.debug("Save awgavtad", "Error");
			}
		}
	}

	/**
	 * Hearts are stored as decimal strings in a map keyed by timestamp; a missing property, empty
	 * map, missing key or unparsable value all fall back to the level's maximum.
	 */
	public static int getHeart(int stageIndex) {
		int maxHearts = Constants.levels[stageIndex].getMaxHeartNum();
		String key = Integer.toString(Constants.levels[stageIndex].getTimestamp());

		try {
			if (Constants.prefs.contains("hteyeqed")) {
				Map<String, String> prefsMap = getMap("hteyeqed");
				if (prefsMap == null) {
					return maxHearts;
				}
				return prefsMap.containsKey(key) ? Integer.parseInt(prefsMap
						.get(key)) : maxHearts;
			}
		} catch (Exception e) {
			Gdx.app.debug("Load hteyeqed", "Error");
		}
		return maxHearts;
	}

	/**
	 * Goes through saveMap, which rewrites the whole hearts map on each call.
	 */
	public static void saveHeart(int stageIndex, int updatedRemaining) {
		try {
			saveMap(Integer.toString(Constants.levels[stageIndex].getTimestamp()),
					Integer.toString(updatedRemaining), "hteyeqed");
		} catch (Exception e) {
			Gdx.app.debug("Save hteyeqed", "Error");
		}
	}

	/**
	 * Returns -1 when no stage has been saved or the read fails.
	 */
	public static int getCurrentStageIndex() {
		try {
			return Constants.prefs.contains("dsaqaaffe") ? Constants.prefs
					.getInteger("dsaqaaffe") : -1;
		} catch (Exception e) {
			Gdx.app.debug("Load dsaqaaffe", "Error");
			return -1;
		}
	}

	public static void saveCurrentStageIndex(int stageIndex) {
		try {
			Constants.prefs.putInteger("dsaqaaffe", stageIndex);
			Constants.prefs.flush();
		} catch (Exception e) {
			Gdx.app.debug("Save dsaqaaffe", "Error");
		}
	}

	/**
	 * Defaults to 20 when no score is stored.
	 */
	public static int getScore() {
		try {
			return Constants.prefs.contains("ujtwrfffsa") ? Constants.prefs.getInteger("ujtwrfffsa") : 20;
		} catch (Exception e) {
			Gdx.app.debug("Load ujtwrfffsa", "Error");
			return 0;
		}
	}

	public static void saveScore(int score) {
		try {
			Constants.prefs.putInteger("ujtwrfffsa", score);
			Constants.prefs.flush();
		} catch (Exception e) {
			Gdx.app.debug("Save ujtwrfffsa", "Error");
		}
	}

	public static void clearLockStage(int stageIndex) {
		clearLockStage(Constants.levels[stageIndex]);
	}
	
	/**
	 * Adds the level's timestamp to the unlocked set, starting a new set when none is stored, and
	 * writes only when the timestamp is new, so repeat calls cause no flush.
	 */
	public static void clearLockStage(Level level){
		Set<Integer> unLockedStages = getUnLockedStageTimestamps();
		if(unLockedStages == null){
			unLockedStages = new HashSet<Integer>();
		}
		if(!unLockedStages.contains(level.getTimestamp())){
			unLockedStages.add(level.getTimestamp());
			String updatedUnlocked = new Json().toJson(unLockedStages);
			Constants.prefs.putString(unLockedStagesPropertyName, updatedUnlocked);
			Constants.prefs.flush();
		}
	}

	/**
	 * An empty string makes getFlagedStages return null, which isStageLocked reads as no level
	 * having been explicitly unlocked.
	 */
	public static void clearUnlockStages(){
		Constants.prefs.putString(unLockedStagesPropertyName, "");
		Constants.prefs.flush();
	}
	
	/**
	 * Removes one level from the solved set, but the solved total kept by
	 * increaseTotalSolvedStages is left as it is.
	 */
	public static void clearSolvedStage(int stageIndex){
		Set<Integer> solvedStages = getSolvedStageTimestamps();
		if (solvedStages != null && solvedStages.contains(Constants.levels[stageIndex].getTimestamp())) {
			solvedStages.remove(Constants.levels[stageIndex].getTimestamp());
			String updatedSolved = new Json().toJson(solvedStages);
			Constants.prefs.putString(solvedStagesPropertyName, updatedSolved);
			Constants.prefs.flush();
		}
	}
	
	/**
	 * Also resets the solved total to 0 so the count matches the now empty set.
	 */
	public static void clearSolvedStages() {
		Constants.prefs.putString(solvedStagesPropertyName, "");
		Constants.prefs.flush();
		saveTotalSolvedStages(0);
	}
	
	public static void clearStageDemo(){
		Constants.prefs.putString("greqwefaf", "");
		Constants.prefs.flush();
	}
	
	public static void enableStageDemo(int stageIndex){
		saveFlagedStage(Constants.levels[stageIndex].getTimestamp(), "greqwefaf");
	}
	
	public static void clearInterAdShownStages() {
		Constants.prefs.putString("owndidslkk", "");
		Constants.prefs.flush();
	}
	
	public static void saveInterAdShownStage(int stageIndex){
		saveFlagedStage(Constants.levels[stageIndex].getTimestamp(), "owndidslkk");
	}
	
	/**
	 * A missing or empty ad-shown set means no level has shown an ad.
	 */
	public static boolean isStageAdsShown(int stageIndex){
		int timestamp = Constants.levels[stageIndex].getTimestamp();
		Set<Integer> ads = getFlagedStages("owndidslkk");
		if(ads == null){
			return false;
		}
		return ads.contains(timestamp);
	}

	public static void saveSolvedStage(int stageIndex) {
		saveSolvedStage(Constants.levels[stageIndex]);
	}
	
	public static void saveSolvedStage(Level level){
		saveFlagedStage(level.getTimestamp(), solvedStagesPropertyName);
	}
	
	public static void saveUnlockedStage(int timestamp){
		saveFlagedStage(timestamp, unLockedStagesPropertyName);
	}
	
	/**
	 * Shared writer for every timestamp set: load, add, serialize the whole set with libGDX Json
	 * and flush; adding a timestamp that is already present leaves the set unchanged but still
	 * rewrites it.
	 */
	public static void saveFlagedStage(int timestamp, String propertyName){
		Set<Integer> flaggedStages = getFlagedStages(propertyName);
		if (flaggedStages == null) {
			flaggedStages = new HashSet<Integer>();
		}
		flaggedStages.add(timestamp);

		String updatedFlagged = new Json().toJson(flaggedStages);
		Constants.prefs.putString(propertyName, updatedFlagged);
		Constants.prefs.flush();
	}

	/**
	 * Same read-modify-write pattern for string maps; an existing key is overwritten, so each
	 * level keeps one value per property.
	 */
	public static void saveMap(String key, String value,
			String propertyName) {
		Map<String, String> tempMap = getMap(propertyName);
		if (tempMap == null) {
			tempMap = new HashMap<String, String>();
		}
		tempMap.put(key, value);

		String updatedMap = new Json().toJson(tempMap);
		Constants.prefs.putString(propertyName, updatedMap);
		Constants.prefs.flush();
	}

	/**
	 * Checks run in order: index 0, super user, the level itself solved, the previous level
	 * solved; only after all of them fail does the explicitly unlocked set decide. For example,
	 * stage 5 with stage 4 solved is open even if it was never unlocked.
	 */
	public static boolean isStageLocked(int stageIndex) {
		if(stageIndex == 0 || isSuperUser() || isStageSolved(stageIndex) || (stageIndex > 0 && isStageSolved(stageIndex - 1))){
			return false;
		}

		Set<Integer> unlockedTimestamps = getUnLockedStageTimestamps();
		if(unlockedTimestamps == null){
			return true;
		}
		
		boolean isUnlocked = unlockedTimestamps.contains(Constants.levels[stageIndex].getTimestamp());
		
		return !(isUnlocked);
	}

	/**
	 * A solved level always has its demo enabled; otherwise its timestamp must be in the demo set
	 * written by enableStageDemo.
	 */
	public static boolean isStageDemoEnabled(int stageIndex) {
		Set<Integer> enabled = getFlagedStages("greqwefaf");
		return isStageSolved(stageIndex) || (enabled != null && enabled.contains(Constants.levels[stageIndex].getTimestamp()));
	}
	
	public static boolean isStageSolved(int stageIndex) {
		return isStageSolved(Constants.levels[stageIndex]);
	}
	
	public static boolean isStageSolved(Level level){
		Set<Integer> solvedStages = getSolvedStageTimestamps();
		if (solvedStages == null) {
			return false;
		}

		return solvedStages.contains(level.getTimestamp());
	}

	/**
	 * The setting is stored inverted as an "off" flag; libGDX getBoolean returns false for a
	 * missing key, so sound defaults to on.
	 */
	public static boolean isSoundEffectOn(){
		boolean isOn = true;
		try{
			isOn = !Constants.prefs.getBoolean("isSoundEffectOff");
		}catch(Exception e){
		}
		return isOn; 
	}
	
	public static void setSoundEffect(boolean isOn){
		Constants.prefs.putBoolean("isSoundEffectOff", !isOn);
		Constants.prefs.flush();
	}
	
	public static Set<Integer> getUnLockedStageTimestamps(){
		return getFlagedStages(unLockedStagesPropertyName);
	}
	
	public static Set<Integer> getSolvedStageTimestamps(){
		return getFlagedStages(solvedStagesPropertyName);
	}
	
	/**
	 * A missing property and an empty string both give null, so callers must null-check before
	 * using the set.
	 */
	public static Set<Integer> getFlagedStages(String propertyName){
		Set<Integer> flaggedStages;
		if (Constants.prefs.contains(propertyName)) {
			String stagesStr = Constants.prefs.getString(propertyName, null);
			if (stagesStr == null || stagesStr.isEmpty()) {
				return null;
			}
			flaggedStages = new Json().fromJson(HashSet.class, stagesStr);
		} else {
			return null;
		}

		return flaggedStages;
	}

	/**
	 * Uses the same null convention as getFlagedStages; each call parses a new map, so changes to
	 * it persist only through saveMap.
	 */
	public static Map<String, String> getMap(String propertyName) {
		Map<String, String> prefsMap;
		if (Constants.prefs.contains(propertyName)) {
			String mapStr = Constants.prefs.getString(propertyName, null);
			if (mapStr == null || mapStr.isEmpty()) {
				return null;
			}
			prefsMap = new Json().fromJson(HashMap.class, mapStr);
		} else {
			return null;
		}

		return prefsMap;
	}


}
