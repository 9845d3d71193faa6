/*
 * Chart kinds that ChartService switches on for URLs and page counts.
 */
package com.cyvirix.chart;

public enum ChartType {
	HOT100,
	KPOPHOT100,
	JAPANHOT100,
	KOREAHOT100,
	KOREA_REALTIME_100,
	ASIA_TOP30_THAILAND 
}
