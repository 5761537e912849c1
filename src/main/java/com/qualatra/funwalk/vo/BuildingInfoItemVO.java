package com.qualatra.funwalk.vo;

import java.util.Comparator;

public class BuildingInfoItemVO {
	public String building_name_cn;
	public String building_id;
	public String md5;
	public int file_size;
	public String city_name_cn;
	public String admin_name_cn;
	public String admin_name_en;
	public String city_name_en;
	public double lon;
	public double lat;
	public int kind;
	public String version;
	
	public double dDis = 0;		//离用户距离
	
	public String building_name_pinyin;
	public String building_name_en;
	public String address_zh;
	public String address_pinyin;
	public String address_en;
	
	//按照离用户距离比较两个建筑物
	public static Comparator disComparator = new DistanceComparator();
	public static Comparator chineseComparator = new ChineseComparator();
	public static Comparator englishComparator = new EnglishComparator();
	
	public BuildingInfoItemVO(){
		
	}
	
	public BuildingInfoItemVO(BuildingInfoItemVO buildingInfo){
		
		this.building_name_cn = buildingInfo.building_name_cn;
		this.building_id = buildingInfo.building_id;
		this.md5 = buildingInfo.md5;
		this.file_size = buildingInfo.file_size;
		this.city_name_cn = buildingInfo.city_name_cn;
		this.admin_name_cn = buildingInfo.admin_name_cn;
		this.admin_name_en = buildingInfo.admin_name_en;
		this.city_name_en = buildingInfo.city_name_en;
		this.lon = buildingInfo.lon;
		this.lat = buildingInfo.lat;
		this.kind = buildingInfo.kind;
		this.version = buildingInfo.version;
		this.dDis = buildingInfo.dDis;
		this.building_name_pinyin = buildingInfo.building_name_pinyin;
		this.building_name_en = buildingInfo.building_name_en;
		this.address_zh = buildingInfo.address_zh;
		this.address_pinyin = buildingInfo.address_pinyin;
		this.address_en = buildingInfo.address_en;
	}
}
