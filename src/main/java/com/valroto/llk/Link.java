/*
 * Middle segment of a three-line path: two endpoints plus a direction, 0 for a shared y and 1 for
 * a shared x.
 */
package com.valroto.llk;

public final class Link {
	
	public Point from;
	public Point to;
	public int direction;
	
	public Link() {
		
		
	}
	
	public Link(int direction, Point from, Point to) {
		this.direction = direction;
		this.from = from;
		this.to = to;
	}
	
}
