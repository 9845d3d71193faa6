/*
 * Fetches one page of a music chart over HTTP as XML and turns its item elements into ChartEntry
 * objects. One shared instance is created lazily. getChartEntries builds the request URL from the
 * chart type and page index, parses the response with external entity loading switched off, and
 * reads each item's title and artist by child position. The static hasMorePages tells callers, per
 * chart type, whether a page index is still in range.
 */
package com.cyvirix.chart;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ChartService {
	public static final String TAG = ChartService.class.getSimpleName();
	
	/**
	 * Volatile so that a thread seeing a non-null value in the unlocked first check also sees the
	 * fully constructed instance.
	 */
	private volatile static ChartService _instance;
	
	private ChartService(){}
	
	public static ChartService getInstance(){
		// Double-checked locking: the lock is taken only while no instance exists, and the second
		// check inside it stops two racing threads from each creating one.
		if(_instance == null){
			synchronized (ChartService.class){
				if(_instance == null){
					_instance = new ChartService();
				}
			}
		}
		return _instance;
	}
	
	private String getChartUrl(ChartType chartType) {
		String chartUrl = null;
		final String apiUrl = "http://www.music-charts.example/MusicChart/get_musicchart.php?chart_name=";
		switch (chartType) {
		case HOT100:
			chartUrl = apiUrl + "billboard_hot100";
			break;
		case KPOPHOT100:
			chartUrl = apiUrl + "billboard_kpop_hot100";
			break;
		case JAPANHOT100:
			chartUrl = apiUrl + "billboard_jpop_hot100";
			break;
		case KOREAHOT100:
			chartUrl = apiUrl + "billboard_korea_hot100";
			break;
		case ASIA_TOP30_THAILAND:
			chartUrl = apiUrl + "asia_top30_thailand";
			break;
		}
		return chartUrl;
	}
	
	/**
	 * Each chart has a fixed page count, and any page index below it has more pages. For example,
	 * KPOPHOT100 with page 4 gives true and with page 5 gives false. KOREA_REALTIME_100 always
	 * answers true.
	 */
	public static boolean hasMorePages(ChartType chartType,int page){
		int maxPage = 10;
		switch (chartType) {
		case HOT100:
			maxPage = 10;
			break;
		case KPOPHOT100:
			maxPage = 5;
			break;
		case JAPANHOT100:
			maxPage = 5;
			break;
		case KOREAHOT100:
			maxPage = 10;
			break;
		case ASIA_TOP30_THAILAND:
			maxPage = 3;
			break;
		case KOREA_REALTIME_100:
			return true;
		}
		if(page >= maxPage){
			return false;
		}
		else{
			return true;
		}	
	}
	
	public ArrayList<ChartEntry> getChartEntries(ChartType chartType,int page){
		ArrayList<ChartEntry> chartEntries = new ArrayList<ChartEntry>();
		
		String chartUrl = getChartUrl(chartType);
		chartUrl += "&page_index=" + page;
		
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		XPathFactory xfactory;
		XPath xpath;
		XPathExpression expr;
		Object result;
		NodeList nodes;
		
		try {
			try {
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features; it keeps its defaults
			}
			// The external DTD feature is set in its own try, so a parser that rejects the first
			// two features still gets this one.
			try {
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature; it keeps its defaults
			}
			builderFactory.setXIncludeAware(false);
			builder = builderFactory.newDocumentBuilder();
			// Any external entity or DTD the parser still asks for resolves to empty input, so
			// nothing is fetched for it.
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document document =builder.parse(chartUrl);

			xfactory = XPathFactory.newInstance();
			xpath = xfactory.newXPath();
			String xmlFilter="//*/item";			  
			expr= xpath.compile (xmlFilter);
			result = expr.evaluate (document, XPathConstants.NODESET);
			nodes = (NodeList)result;
			
			// Title and artist are taken from child nodes 1 and 2 of a list that counts whitespace
			// text nodes, so the feed's exact layout must match. Each value is URL-decoded as
			// UTF-8, which turns %20 or + into a space.
			for(int i = 0;i<nodes.getLength();i++){
				NodeList entryNodeChilds = nodes.item(i).getChildNodes();
				String title = entryNodeChilds.item(1).getFirstChild().getNodeValue();
				title = URLDecoder.decode(title, "utf-8");
				String artist = entryNodeChilds.item(2).getFirstChild().getNodeValue();
				artist = URLDecoder.decode(artist, "utf-8");
				chartEntries.add(new ChartEntry(artist, title));
			}
		} catch (SAXException e) {
			// Parse, network and XPath errors are only printed; the list returned then holds the
			// entries added before the failure, or none.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return chartEntries;
	}
}
