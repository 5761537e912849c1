package com.qualatra.indoormap.route;

/**
 * 寻路搜索节点, 按累计代价排序
 */
public class Node implements Comparable<Node> {

	public String key;
	public float cost;
	public Node parent;

	public void addParent(Node parent, Link link) {
		this.parent = parent;
	}

	@Override
	public int compareTo(Node another) {
		return Float.compare(cost, another.cost);
	}
}
