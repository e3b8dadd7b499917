package com.valroto.llk;

/**
 * Represents a Node in a NodeList.
 */
final class ListNode {
	
	protected Point point;
	protected ListNode prev;
	protected ListNode next;
	protected byte state;

	/**
	 * A new node is unlinked with state 0; only NodeList sets prev and next.
	 */
	public ListNode(Point p) {
		this.point = p;
		this.state = 0;
	}
	
}
