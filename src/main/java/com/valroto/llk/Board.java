/*
 * Holds an 11-by-9 grid of pattern numbers, with 0 for empty, for a match-two puzzle. The
 * constructor fills it with 18 patterns, four cells each, in random places. canConnect decides
 * whether two equal cells can be joined by at most three straight lines over empty cells, and
 * clearPair empties a matched pair. remaining counts nonzero cells and has to stay in step with
 * the grid, because reshuffle sizes its buffer from it.
 */
package com.valroto.llk;

import java.util.Random;
import java.util.Vector;

/**
 * 游戏棋盘，管理格子数据与连通判断
 */
public final class Board {

	/** 图案种类数 */
	private int patterns = 0;
	/** 单元格 */
	public int grid[][];		// cell to draw
	/** 生成网格用的单元格数组 */
	private int cells[];

	/** 剩余格数 */
	private int remaining;
	/** 可连接的线路 */
	private Vector candidates;

	/** 繁忙锁 */
	private boolean busy;

	public Board(int level) {
		// The first index x runs 0–10 and the second index y runs 0–8; cells holds the same 99
		// values flat so they can be shuffled before being copied in.
		this.grid = new int[11][9];
		this.cells = new int[99];
		this.candidates = new Vector();
		this.busy = false;
		this.patterns = 18;
		// Must equal patterns * 4, the number of nonzero cells fillCells makes.
		this.remaining = 72;
		fillCells();
	}
	
	/**
	 * 生成单元格并随机排列
	 */
	private void fillCells() {
		// 将单元格清空
		for (int i = 0; i < this.cells.length; ++i) {
			this.cells[i] = 0;
		}
		
		// 每种图案放入4个单元格
		for (int i = 0; i < this.patterns; ++i) {
			// Pattern i fills slots 4i to 4i+3 with value i+1, so the values are 1–18 and slots
			// 72–98 stay 0 as the empty cells.
			this.cells[(i << 2)] = i + 1;
			this.cells[(i << 2) + 1] = i + 1;
			this.cells[(i << 2) + 2] = i + 1;
			this.cells[(i << 2) + 3] = i + 1;
		}
		// 将单元格随机排列
		shuffle(this.cells);
		
		// 将单元格放入网格表
		for (int i = 0; i < 11; ++i) {
			for (int j = 0; j < 9; ++j) {
				// Cell (x, y) takes flat index x*9+y; for example (2, 3) takes index 21.
				grid[i][j] = cells[i * 9 + j];
			}
		}
		
		// 提醒JVM GC
		System.gc();
	}
	
	/**
	 * 重新随机排列剩余的格子
	 */
	public final void reshuffle() {
		// The buffer is sized from remaining, so remaining must not be less than the number of
		// nonzero cells.
		int size = getRemaining();
		int i, value;
		if (size <= 0) {
			return;
		}
		// 记录所有剩余的单元格
		int[] cells = new int[size];
		// Both passes visit the nonzero cells in the same order, so empty cells keep their places
		// and only the pattern values move.
		for (i = 0, value = 0; i < 11; ++i) {
			for (int j = 0; j < 9; ++j) {
				if (grid[i][j] > 0) {
					cells[value] = grid[i][j];
					++value;
				}
			}
		}
		
		// 随机排列
		shuffle(cells);
		
		// 放回网格
		for (i = 0, value = 0; i < 11; ++i) {
			for (int j = 0; j < 9; ++j) {
				if (grid[i][j] > 0) {
					grid[i][j] = cells[value];
					++value;
				}
			}
		}
	}
	
	/**
	 * 将数组随机打乱
	 * @param cells
	 */
	private static void shuffle(int[] cells) {
		final Random rand = new Random(System.currentTimeMillis());
		int limit = cells.length;
		int rnd;
		int pos;
		int swap;
		// Each pass swaps a random slot among the first limit into slot limit-1 and then shrinks
		// the range, so every slot is settled exactly once.
		while (limit > 0) {
			rnd = Math.abs(rand.nextInt());
			pos = rnd % limit;
			swap = cells[pos];
			cells[pos] = cells[limit - 1];
			cells[limit - 1] = swap;
			--limit;
		}
		System.gc();
	}
	
	/**
	 * 检查两个位置的单元格是否可消除
	 * @param pointA
	 * @param pointB
	 * @return
	 */
	public final boolean canConnect(Point pointA, Point pointB) {
		// Both points must lie inside the grid, or the array access throws; differing values end
		// the check at once.
		if (grid[pointA.x][pointA.y] != grid[pointB.x][pointB.y]) {
			return false;
		}

		// 判断是否水平相邻
		if (pointA.x == pointB.x) {
			if (isClearHorizontal(pointA, pointB)) {
				return true;
			}
		}
		
		// 判断是否垂直相邻
		if (pointA.y == pointB.y) {
			if (isClearVertical(pointA, pointB)) {
				return true;
			}
		}

		// 计算矩阵中两个点形成的另外两个拐点
		Point linkPointA = new Point(pointA.x, pointB.y);
		Point linkPointB = new Point(pointB.x, pointA.y);
		
		// 拐点A为空时，判断能否经拐点A连接
		boolean isCurveA = grid[linkPointA.x][linkPointA.y] == 0
				&& isClearHorizontal(pointA, linkPointA) && isClearVertical(pointB, linkPointA);
		if (isCurveA) {
			return true;
		} else if (grid[linkPointB.x][linkPointB.y] == 0) {
			// 拐点B为空时，判断能否经拐点B连接
			boolean isCurveB = isClearVertical(pointA, linkPointB) && isClearHorizontal(pointB, linkPointB);
			if (isCurveB) {
				return true;
			}
		}

		// 寻找由三条直线组成的连线：先找出中间一段两端都为空的通路
		Vector line = new Vector();
		// 竖向的中间段
		for (int y = pointA.y; y >= 0; y--) {
			// A middle segment is taken at each y whose two end cells, in line with A and B, are
			// empty and joined by empty cells. For example A=(1,2) and B=(4,5) with y=0 gives
			// (1,0)–(4,0) when (1,0), (2,0), (3,0) and (4,0) are empty. Direction 0 marks a
			// segment at fixed y and direction 1 one at fixed x.
			if (grid[pointA.x][y] == 0 && grid[pointB.x][y] == 0
					&& isClearVertical(new Point(pointA.x, y), new Point(pointB.x, y))) {
				line.addElement(new Link(0, new Point(pointA.x, y), new Point(pointB.x, y)));
			}
		}
		for (int y = pointA.y; y < 9; y++) {
			if (grid[pointA.x][y] == 0 && grid[pointB.x][y] == 0
					&& isClearVertical(new Point(pointA.x, y), new Point(pointB.x, y))) {
				line.addElement(new Link(0, new Point(pointA.x, y), new Point(pointB.x, y)));
			}
		}
		// 横向的中间段
		for (int x = pointA.x; x >= 0; x--) {
			if (grid[x][pointA.y] == 0 && grid[x][pointB.y] == 0
					&& isClearHorizontal(new Point(x, pointA.y), new Point(x, pointB.y))) {
				line.addElement(new Link(1, new Point(x, pointA.y), new Point(x, pointB.y)));
			}
		}
		for (int x = pointA.x; x < 11; x++) {
			if (grid[x][pointA.y] == 0 && grid[x][pointB.y] == 0
					&& isClearHorizontal(new Point(x, pointA.y), new Point(x, pointB.y))) {
				line.addElement(new Link(1, new Point(x, pointA.y), new Point(x, pointB.y)));
			}
		}
		// The list is stored in the candidates field and replaced on every call that gets this
		// far.
		candidates = line;
		if (candidates.isEmpty()) {
			return false;
		}
		// 判断两个待测点能否连到中间段的两端
		for (int i = 0; i < candidates.size(); i++) {
			Link l = (Link) candidates.elementAt(i);
			// A fixed-x segment needs A and B to reach its ends along x, and a fixed-y segment
			// needs them to reach along y.
			if (l.direction == 1) {
				// 由横线形成判断
				if (isClearVertical(pointA, l.from) && isClearVertical(pointB, l.to)) {
					return true;
				}
			} else if (isClearHorizontal(pointA, l.from) && isClearHorizontal(pointB, l.to)) {
				// 由竖线形成判断
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 确定已经连接，消除该配对
	 * @param pB
	 * @param pC
	 */
	public final void clearPair(Point pB, Point pC) {
		// Callers must pass two distinct nonzero cells, because remaining drops by 2 regardless.
		grid[pB.x][pB.y] = 0;
		grid[pC.x][pC.y] = 0;
		remaining -= 2;
	}
	
	/**
	 * 判断两个格子间水平相邻的所有空格子
	 * @param pointA
	 * @param pointB
	 * @return
	 */
	private boolean isClearHorizontal(Point pointA, Point pointB) {
		// Scans only the y range at x = pointA.x and skips both end cells. Adjacent cells give
		// true and identical points give false; for example y 2 and 5 checks y 3 and 4.
		if (pointA.x == pointB.x && pointA.y == pointB.y) {
			return false;
		}
		
		// 取 y 方向的坐标
		int lowY = (pointA.y > pointB.y) ? pointB.y : pointA.y;
		int highY = (pointA.y > pointB.y) ? pointA.y : pointB.y;
		
		// 只需要遍历相等的 x 方向即可
		for (int y = lowY + 1; y < highY; y++) {
			if (grid[pointA.x][y] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断两个格子间垂直相邻的所有空格子
	 * @param pointA
	 * @param pointB
	 * @return
	 */
	private boolean isClearVertical(Point pointA, Point pointB) {
		// Mirror of isClearHorizontal: scans the x values strictly between the points at y =
		// pointA.y.
		if (pointA.x == pointB.x && pointA.y == pointB.y) {
			return false;
		}

		// 取 x 方向的坐标
		int lowX = (pointA.x > pointB.x) ? pointB.x : pointA.x;
		int highX = (pointA.x > pointB.x) ? pointA.x : pointB.x;
		
		// 只需要遍历相等的 y 方向即可
		for (int x = lowX + 1; x < highX; x++) {
			if (grid[x][pointA.y] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取格子的总数量
	 * @return
	 */
	public final int getCellCount() {
		// The starting total, 18 × 4 = 72, independent of how many cells remain.
		return patterns << 2;
	}

	/**
	 * 获取剩余的格子数
	 * @return
	 */
	public final int getRemaining() {
		// Clamped so that a count driven below zero by extra clearPair calls reads as 0.
		if (remaining > 0) {
			return remaining;
		} else {
			return 0;
		}
	}

}
