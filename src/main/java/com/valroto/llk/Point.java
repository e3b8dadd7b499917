/*
 * Mutable grid coordinate; the default constructor sets -1, -1, which is outside every Board
 * index.
 */
package com.valroto.llk;

/**
 * 游戏世界中实体的坐标
 */
public final class Point {
	
	public int x;
	public int y;
	
	public Point() {
		x = -1;
		y = -1;
	}
	
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public final String toString() {
		return "Point.x = " + x + ", Point.y = " + y;
	}
	
}
