/*
 * Package-private holder of one building row's widgets: logo image, text fields for name, address,
 * ID, deals, size and distance, download and action labels, a progress bar and a drop button.
 */
package com.qualatra.funwalk.util;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class ViewHolder {
	public ImageView ivBuildingLogo;
	public TextView tvBuildingName;
	public TextView tvAddress;
	public TextView tvDownload;
	public TextView tvSeemap;
	public TextView tvTaxi;
	public TextView tvDownloadFlag;
	public TextView tvBuildingID;
	public ProgressBar pbDownload;
	public ImageButton iBtnDrop;
	public TextView tvDeals;
	public TextView tvFileSize;
	public TextView tvDelete;
	public TextView tvDist;
}
