package com.qualatra.indoormap.dao;

/**
 * 点连接关系信息
 */
public class PConnection extends PLink{

}
