/**
 * Fixed pool of Effects. head to tail is the free list. freeTail is the newest node in use and
 * current the oldest. freeHead is set to the first acquired node, then serves as the recycle
 * cursor.
 */
public final class NodePool 
{
	// effects cache node
	private Effects head;
	private Effects tail;
	public Effects current;
	private Effects freeHead;


	// the tail of inuse effects in the cache
	private Effects freeTail;
	
	/**
	 * Needs at least two nodes. With fewer, nothing is linked and acquire dereferences a null
	 * freeHead.
	 */
	public NodePool(Effects[] effectNodes) 
	{
		if (effectNodes != null && effectNodes.length >= 2) 
		{
			head = effectNodes[0];
			tail = effectNodes[effectNodes.length - 1];
			
			for (int i = 0; i < effectNodes.length; i++) 
			{
				if (i < effectNodes.length - 1) {
					effectNodes[i].nextEffect = effectNodes[i + 1];
				} else {
					effectNodes[i].nextEffect = null;
				}

				if (i > 0) {
					effectNodes[i].previousEffect = effectNodes[i - 1];
				} else {
					effectNodes[i].previousEffect = null;
				}
			}
		}
	}
	
	public final Effects acquire() 
	{
		Effects node;
		
		if (head != null) 
		{
			// Extract node from linked list
			if (head.nextEffect != null) 
				head.nextEffect.previousEffect = null;
			
			Effects hd = head.nextEffect;
			head.nextEffect = null;
			
			/*
			 * Place node into new linked list of nodes in use
			 * First, add into old linked list of nodes in use
			 */
			if (freeTail != null) 
			{
				head.previousEffect = freeTail;
				freeTail.nextEffect = head;
			}
			
			freeTail = head;
			
			// First head node in free nodes marks the first node in use as well
			if (freeHead == null) 
				freeHead = head;
			
			// First node and last node being acquired can be the same
			if (current == null) 
				current = head;
			
			if (tail == head) 
				tail = null;
			
			node = head;
			head = hd;
		} 
		else 
		{
			// No free node left: an in-use node is handed out again without being unlinked. The
			// cursor restarts from current when it runs off the end.
			node = freeHead;
			
			if (freeHead == null) 
			{
				freeHead = current;
				node = freeHead;
			}
			
			// Go circular once end is reached
			freeHead = freeHead.nextEffect;
		}
		return node;
	}
	
	public final void release(Effects node) 
	{
		// Take the node out of the linked list
		if (node.previousEffect != null)
			node.previousEffect.nextEffect = node.nextEffect;
		
		if (node.nextEffect != null)
			node.nextEffect.previousEffect = node.previousEffect;
		
		/*
		 * Check if the node was freeHead critical node
		 * Shift the pointer to new freeHead node
		 */
		if (freeHead == node)
			freeHead = node.nextEffect;
		
		if (current == node)
			current = node.nextEffect;
		
		// Shift the freeTail pointer if node is freeTail
		if (freeTail == node)
			freeTail = node.previousEffect;
		
		// Now that the node is taken out of the in-use linked list, add it to the end of the free linked list
		node.nextEffect = null;

		// A released node is appended at tail. head is set only when the free list was empty.
		if (head == null) 
		{
			head = node;
			node.previousEffect = null;
		}
		
		if (tail != null) 
		{
			node.previousEffect = tail;
			tail.nextEffect = node;
		} 
		else 
		{
			node.previousEffect = null;
		}
		
		tail = node;
	}
	
}
