/*
 * Calls DataManager's loaders directly, with no activity, and checks the ArticlesResult each
 * returns: the parsed fields of a category page, the status code for each kind of failure, and a
 * redirect between protocols. The current category index is set first, before each load.
 */
package com.renvarex.fliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.ArticlesResult;
import com.renvarex.fliper.data.Constants;
import com.renvarex.fliper.data.DataManager;

import org.junit.Test;

public class DataManagerTest extends ServerTest {

	@Test
	public void categoryPageIsParsed() {
		DataManager dm = DataManager.getInstance();
		dm.setCurrentCategoryIndex(2);
		ArticlesResult result = dm.loadArticlesData(2, 2, 1);
		assertEquals(Constants.SUCCESS, result.status());
		// The result reports num 2 and offset 3.
		assertEquals(2, result.num());
		assertEquals(3, result.offset());
		Article article = result.getArticles().get(0);
		assertEquals(1202, article.getId());
		assertEquals("書店 & 咖啡：獨立書店的第二人生", article.getTitle());
		assertEquals("https://magazine.example/wp-content/uploads/cover-bookstore-and-coffee.png", article.getCover());
		assertEquals(102, article.getAuthor().getAuthorId());
		assertEquals("陳偉", article.getAuthor().getDisplayName());
		assertEquals("https://magazine.example/wp-content/uploads/avatar-wei.png", article.getAuthor().getAvatar());
		assertEquals(1201, result.getArticles().get(1).getId());
	}

	@Test
	public void failuresGiveTheirErrorCodes() {
		DataManager dm = DataManager.getInstance();
		dm.setCurrentCategoryIndex(0);
		// Category 0 fails with the HTTP status error.
		assertEquals(Constants.ERROR_LOAD_DATA_HTTP_STATUS, dm.loadArticlesData(0, 10, 0).status());

		dm.setCurrentCategoryIndex(1);
		// The second article holds only an id, so parsing stops with the JSON error, but the
		// article already parsed stays in the result.
		server.override("/api/category/home/", 200, "{\"num\":2,\"offset\":2,\"articles\":["
				+ articleJson(1, "http://magazine.example/c.png") + ",{\"id\":2}]}");
		ArticlesResult missingKey = dm.loadArticlesData(1, 10, 0);
		assertEquals(Constants.ERROR_LOAD_JSON_EXCEPTION, missingKey.status());
		assertEquals(1, missingKey.getArticles().size());

		// An empty cover string gives the general load error rather than the JSON one.
		server.override("/api/category/home/", 200, "{\"num\":1,\"offset\":1,\"articles\":[" + articleJson(1, "") + "]}");
		assertEquals(Constants.ERROR_LOAD_EXCEPTION, dm.loadArticlesData(1, 10, 0).status());

		// With the server stopped, the connection fails with the IO error.
		stopServerNow();
		assertEquals(Constants.ERROR_LOAD_DATA_IO_EXCEPTION, dm.loadArticlesData(1, 10, 0).status());
	}

	@Test
	public void redirectToTheOtherProtocolIsFollowed() {
		// The 301 response points from https to http, and loadString follows it and writes the
		// target's body into sb.
		server.override("/moved", 301, "http://magazine.example/api/category/culture/?num=1&offset=0");
		StringBuilder sb = new StringBuilder();
		assertEquals(Constants.SUCCESS, DataManager.getInstance().loadString("https://magazine.example/moved", sb));
		assertTrue(sb.toString(), sb.toString().contains("\"id\":1203"));
	}
}
