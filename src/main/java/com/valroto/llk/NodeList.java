package com.valroto.llk;

/**
 * Essencial data structure; sort of custom made LinkedList with features
 * specific for this game
 */
public final class NodeList
{
	protected ListNode head;
	protected ListNode cursor;

	/**
	 * Walks from head to tail on every call, so cost grows with list length; cursor is left on the
	 * old tail.
	 */
	protected final void append(ListNode n) {
		try {
			if (this.head == null) {
				// se a lista ainda estiver vazia, adiciona-se o elemento e este é o nodo inicial
				this.head = n;
				this.head.prev = null;
				this.head.next = null;
			} else {
				// encontra-se o iterador ao começo da lista a fim de encontrar a posição para podermos adicionar o nó
				cursor = this.head;
				while (cursor != null) {
					if (cursor.next == null) {
						cursor.next = n;
						n.prev = cursor;
						n.next = null;
						break;
					}
					cursor = cursor.next;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlinks the given node from the list.
	 * 
	 * @param n
	 *            a node of this list to be removed.
	 */
	protected final void remove(ListNode n) {
		// n must belong to this list. Its own prev and next are not cleared. A non-head node
		// without prev throws inside and is only printed.
		try {
			if (n == this.head) {
				if (n.next == null) {
					this.head = null;
				} else {
					this.head = n.next;
					n.next.prev = null;
				}
			} else {
				if (n.next == null) {
					n.prev.next = null;
				} else {
					n.prev.next = n.next;
					n.next.prev = n.prev;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
