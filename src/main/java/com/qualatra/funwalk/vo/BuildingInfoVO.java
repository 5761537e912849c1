/*
 * Mutable record for one building: its id, names and addresses in Chinese, pinyin and English,
 * city and administrative area, file size, coordinates, kind and version, plus a distance and a
 * downloaded flag. The copy constructor duplicates every field. The three static comparators sort
 * lists by that distance, by Chinese name or by English name.
 */
package com.qualatra.funwalk.vo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class BuildingInfoVO {
	public String building_id;
	public	String building_name_zh;
	public	String building_name_en;
	public String building_name_pinyin;
	public	String address_zh;
	public	String address_pinyin;
	public	String address_en;
	public	String city_name_zh;
	public	String city_name_en;
	public	String admin_code;
	public	String admin_name_zh;
	public	String admin_name_en;
	public int file_size ;
	public	double lon;
	public	double lat;
	public	int kind;
	public String version;
	/**
	 * Stays 0 unless set by the caller; disComparator orders buildings by this value.
	 */
	public double dist = 0;
	public boolean downloadFlag = false; // 用于标记是否已经下载，true：已下载，false：未下载
	
	
	public BuildingInfoVO(){
		
	}
	
	/**
	 * Copies all nineteen fields one by one; obj must not be null.
	 */
	public BuildingInfoVO(BuildingInfoVO obj){
		this.building_id = obj.building_id;
		this.building_name_zh = obj.building_name_zh;
		this.building_name_en = obj.building_name_en;
		this.building_name_pinyin= obj.building_name_pinyin;
		this.address_zh = obj.address_zh;
		this.address_pinyin = obj.address_pinyin;
		this.address_en = obj.address_en;
		this.city_name_zh = obj.city_name_zh;
		this.city_name_en = obj.city_name_en;
		this.admin_code = obj.admin_code;
		this.admin_name_zh = obj.admin_name_zh;
		this.admin_name_en = obj.admin_name_en;
		this.file_size = obj.file_size;
		this.lon = obj.lon;
		this.lat = obj.lat;
		this.kind = obj.kind;
		this.version = obj.version;
		this.dist = obj.dist;
		this.downloadFlag = obj.downloadFlag;
	}
	
	
	
	// 建筑距中心距离比较器
	public static Comparator<BuildingInfoVO> disComparator = new Comparator<BuildingInfoVO>() {

		@Override
		public int compare(BuildingInfoVO data1, BuildingInfoVO data2) {

			// Explicit comparisons give -1, 1 or 0, for example dist 1.5 against 3.0 gives -1; a
			// NaN distance compares equal to everything.
			return ((data1.dist < data2.dist) ? -1 : ((data1.dist > data2.dist) ? 1 : 0));
		}
	};
	
	// 建筑中文名比较器
	public static Comparator<BuildingInfoVO> chineseComparator = new Comparator<BuildingInfoVO>() {

		@Override
		public int compare(BuildingInfoVO data1, BuildingInfoVO data2) {
			// A collator for Locale.CHINESE orders names by Chinese collation rules instead of raw
			// character codes.
			Collator collator = Collator.getInstance(Locale.CHINESE);

			return collator.compare(data1.building_name_zh, data2.building_name_zh);
		}
	};
	
	// 建筑英文名比较器
	public static Comparator<BuildingInfoVO> englishComparator = new Comparator<BuildingInfoVO>() {

		@Override
		public int compare(BuildingInfoVO data1, BuildingInfoVO data2) {
			// A collator for Locale.ENGLISH orders the English names by English collation rules.
			Collator collator = Collator.getInstance(Locale.ENGLISH);

			return collator.compare(data1.building_name_en, data2.building_name_en);
		}
	};

}
