package com.vallanor.impay.data;

import java.util.List;

/**
 * The home grid as res/raw/iconlist lists it: {"getIconList":[{"id":..,"name":..,"res":..,"idx":..,"flag":..}]}.
 */
public class IconBean {
	/**
	 * The field name matches the key in the file, so renaming it changes what is read.
	 */
	private List<IconMsgBean> getIconList;

	public List<IconMsgBean> getGetIconList() {
		return getIconList;
	}

	public static class IconMsgBean {
		private String id;
		private String name;
		private String res;
		/**
		 * idx is the only number; the other values stay as the text in the file.
		 */
		private int idx;
		private String flag;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getRes() {
			return res;
		}

		public int getIdx() {
			return idx;
		}

		public String getFlag() {
			return flag;
		}

		@Override
		public String toString() {
			return "IconMsgBean[id=" + id + ", name=" + name + ", res=" + res + ", idx=" + idx + ", flag=" + flag + "]";
		}
	}
}
