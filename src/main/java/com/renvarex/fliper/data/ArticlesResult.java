package com.renvarex.fliper.data;

import java.util.ArrayList;

/**
 * status holds SUCCESS or a negative Constants error code. UNSET in num or offset means the
 * response never set them.
 */
public class ArticlesResult {

	private int status = Constants.UNSET;
	private int num = Constants.UNSET;
	private int offset = Constants.UNSET;
	private ArrayList<Article> list = new ArrayList<Article>();
	
	public void status(int s) { status = s; }
	public int status() { return status; }
	
	public void num(int n) { num = n; }
	public int num() { return num; }
	
	public void offset(int o) { offset = o; }
	public int offset() { return offset; }
	
	public void addArticle(Article article) { list.add(article); }
	public ArrayList<Article> getArticles() { return list; }
}
