/*
 * Builds an in-memory Lucene full-text index over a POI list and answers keyword searches on its
 * Chinese name, English name or pinyin attribute. init must run first: it fills the RAM directory
 * and keeps the list. Each search maps its hits back to POIs through a stored position in that
 * list. Each search first tries a parsed query, and only when that finds nothing does it try a
 * substring wildcard query on the same field.
 */
package com.qualatra.indoormap.dao;

import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class POIFTIndex {
	private Directory dir;
	/**
	 * Must keep the same order as at init, since the stored ids are indexes into it.
	 */
	private List<POI> poilist;
	public void init(List<POI> poilist){
		this.poilist = poilist;
		
		// Each init starts a new, empty directory, so calling init again replaces the previous
		// contents rather than appending to them.
		dir = new RAMDirectory();
		Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_31);
		IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_31,
				analyzer);
		iwc.setOpenMode(OpenMode.CREATE_OR_APPEND);
		try {

			IndexWriter writer = new IndexWriter(dir,iwc);
			int i = 0 ;
			for(POI poi : poilist) {
				Document doc = new Document() ;
				String name_cn = poi.attributes.get("name");
				// A missing attribute is indexed as empty text, which yields no terms, so that POI
				// can't match on this field.
				Field f1 = new Field("name_cn",name_cn == null ? "" : name_cn,Store.NO,Index.ANALYZED) ;
				doc.add(f1) ;
				String name_en = poi.attributes.get("englishname") ;
				Field f2 = new Field("name_en", name_en == null ? "" : name_en,Store.NO,Index.ANALYZED);
				doc.add(f2) ;
				String pinyin = poi.attributes.get("pinyin") ;
				Field f3 = new Field("pinyin", pinyin == null ? "" : pinyin,Store.NO,Index.ANALYZED);
				doc.add(f3) ;
				// Stored but not indexed, so it is only read back from hits. It holds the POI's
				// position in poilist: the third POI gets "2".
				Field f4 = new Field("id", ""+i,Store.YES,Index.NO) ;
				doc.add(f4) ;
				writer.addDocument(doc);
				i++ ;
			}
			writer.commit();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public List<POI> searchChinese(String keyword) {
		List<POI> list = new LinkedList<POI>();		
		try			
		{			
			IndexReader reader = IndexReader.open(dir); 
			IndexSearcher searcher = new IndexSearcher(reader);  
			Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_31);  
			QueryParser parser = new QueryParser(Version.LUCENE_31, "name_cn", analyzer);  
			// A query syntax error throws here and lands in the catch below, so the method returns
			// an empty list.
			Query query = parser.parse(keyword);  
			// Returns at most 1024 hits, in descending score order.
			TopDocs results = searcher.search(query, 1024);
			ScoreDoc[] hits = results.scoreDocs;  
			if(hits.length > 0) {
				for(int i = 0 ;i < hits.length;i++) {					
					String str = searcher.doc(hits[i].doc).get("id") ;
					int id = Integer.parseInt(str) ;
					list.add(poilist.get(id)) ;
				}
			}else { //없으면 대충 매칭.
				// Wildcard terms are not analyzed, so the pattern is matched against single
				// indexed terms; a keyword containing a space can't match any of them.
				query = new WildcardQuery(new Term("name_cn","*" + keyword + "*"));
				 hits = searcher.search(query, 1024).scoreDocs;  
				if(hits.length > 0) {
					for(int i = 0 ;i < hits.length;i++) {					
						String str = searcher.doc(hits[i].doc).get("id") ;
						int id = Integer.parseInt(str) ;
						list.add(poilist.get(id)) ;
					}
				}
			}

		reader.close();		
		}catch(Exception e){			
			e.printStackTrace();			
		}
		return list ;
	}
	
	/**
	 * Same flow as searchChinese, but against the name_en field.
	 */
	public List<POI> searchEnglish(String keyword) {
		List<POI> list = new LinkedList<POI>();						
		try			
		{			
			IndexReader reader = IndexReader.open(dir); 
			IndexSearcher searcher = new IndexSearcher(reader);  
			Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_31);  
			QueryParser parser = new QueryParser(Version.LUCENE_31, "name_en", analyzer);  
			Query query = parser.parse(keyword);  
			TopDocs results = searcher.search(query, 1024);
			ScoreDoc[] hits = results.scoreDocs;  
			if(hits.length > 0) {
				for(int i = 0 ;i < hits.length;i++) {					
					String str = searcher.doc(hits[i].doc).get("id") ;
					int id = Integer.parseInt(str) ;
					list.add(poilist.get(id)) ;
				}
			}else { //없으면 대충 매칭.
				// StandardAnalyzer lowercased the indexed terms, so the keyword is lowercased to
				// match them: "Gate" becomes "*gate*".
				query = new WildcardQuery(new Term("name_en","*" + keyword.toLowerCase() + "*"));
				 hits = searcher.search(query, 1024).scoreDocs;  
				if(hits.length > 0) {
					for(int i = 0 ;i < hits.length;i++) {					
						String str = searcher.doc(hits[i].doc).get("id") ;
						int id = Integer.parseInt(str) ;
						list.add(poilist.get(id)) ;
					}
				}
			}

		reader.close();
		}catch(Exception e){			
			e.printStackTrace();			
		}	
		return list ;
	}
	
	/**
	 * Same flow again, against the pinyin field.
	 */
	public List<POI> searchPinYin(String keyword) {
		List<POI> list = new LinkedList<POI>();						
		try			
		{			
			IndexReader reader = IndexReader.open(dir); 
			IndexSearcher searcher = new IndexSearcher(reader);  
			Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_31);  
			QueryParser parser = new QueryParser(Version.LUCENE_31, "pinyin", analyzer);  
			Query query = parser.parse(keyword);  
			TopDocs results = searcher.search(query, 1024);
			ScoreDoc[] hits = results.scoreDocs;  
			if(hits.length > 0) {
				for(int i = 0 ;i < hits.length;i++) {					
					String str = searcher.doc(hits[i].doc).get("id") ;
					int id = Integer.parseInt(str) ;
					list.add(poilist.get(id)) ;
				}
			}else { //없으면 대충 매칭.
				// Same lowercasing as in searchEnglish, applied to the pinyin terms.
				query = new WildcardQuery(new Term("pinyin","*" + keyword.toLowerCase() + "*"));
				 hits = searcher.search(query, 1024).scoreDocs;  
				if(hits.length > 0) {
					for(int i = 0 ;i < hits.length;i++) {					
						String str = searcher.doc(hits[i].doc).get("id") ;
						int id = Integer.parseInt(str) ;
						list.add(poilist.get(id)) ;
					}
				}
			}

		reader.close();
		}catch(Exception e){			
			e.printStackTrace();			
		}		
		return list ;
	}
}
