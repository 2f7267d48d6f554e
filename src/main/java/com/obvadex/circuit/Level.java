package com.obvadex.circuit;

/**
 * One puzzle. inputs holds a value per row, top row first: bit j is column j counted from the
 * right, 1 green and 0 red. The flag arrays hold one flag per row. solution is the demo: pairs of
 * row and move, where the row is a digit, or a letter for the next remaining row below row
 * (letter - 'a'), and the move is I invert, L shift left, R shift right, A red drop or O green
 * drop. timestamp keys the level's saved progress, so it never changes.
 */
public class Level {

	private int timestamp;
	private int maxHeartNum;
	private boolean[] invEnable;
	private boolean[] shiftEnable;
	private boolean[] orEnable;
	private int bitNumber;
	private int[] inputs;
	private int result;
	private String solution;

	public Level(int timestamp, int maxHeartNum, boolean[] invEnable, boolean[] shiftEnable, boolean[] orEnable,
			int bitNumber, int[] inputs, int result, String solution) {
		this.timestamp = timestamp;
		this.maxHeartNum = maxHeartNum;
		this.invEnable = invEnable;
		this.shiftEnable = shiftEnable;
		this.orEnable = orEnable;
		this.bitNumber = bitNumber;
		this.inputs = inputs;
		this.result = result;
		this.solution = solution;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public int getMaxHeartNum() {
		return maxHeartNum;
	}

	public boolean[] getInvEnable() {
		return invEnable;
	}

	public boolean[] getShiftEnable() {
		return shiftEnable;
	}

	public boolean[] getOrEnable() {
		return orEnable;
	}

	public int getBitNumber() {
		return bitNumber;
	}

	public int[] getInputs() {
		return inputs;
	}

	public int getResult() {
		return result;
	}

	public String getSolution() {
		return solution;
	}
}
