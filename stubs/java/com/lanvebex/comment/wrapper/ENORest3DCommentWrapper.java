// Stand-in for the host platform's 3D comment wrapper; the real one cannot be had.
package com.lanvebex.comment.wrapper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.lanvebex.comment.proxy.ENORest3DCommentServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.db.Store;

/**
 * The comment service seen by one user. Comments are kept in memory per subject ("pid:&lt;id&gt;"),
 * oldest first, each with its replies. Lists are paged by page (from 1) and per page (default 20),
 * newest first unless orderBy is "oldest". Every answer is passed straight to the client.
 */
public class ENORest3DCommentWrapper {
	private static final Map<String, List<Comment>> SUBJECTS = new HashMap<>();

	private static final class Comment {
		final String id = Store.newId(UUID.randomUUID().toString()), author, date = Store.now();
		String message;
		boolean moderated;
		final List<Comment> replies = new ArrayList<>();

		Comment(String author, String message) {
			this.author = author;
			this.message = message;
		}
	}

	private final String user;

	ENORest3DCommentWrapper(String user) {
		this.user = user;
	}

	public Response getComments(String subjectId, String page, String perPage, String totalPages, String offset,
			String orderBy) throws Exception {
		synchronized (SUBJECTS) {
			return answer(200, page("comments", comments(subjectId), page, perPage, offset, orderBy));
		}
	}

	public Response addComment(String subjectId, String body) throws Exception {
		synchronized (SUBJECTS) {
			return add(comments(subjectId), body);
		}
	}

	public Response getComment(String subjectId, String commentUri, String page, String perPage, String totalPages,
			String orderBy) throws Exception {
		synchronized (SUBJECTS) {
			Comment comment = find(comments(subjectId), commentUri);
			return comment == null ? unknown(commentUri)
					: answer(200, json(comment).addAll(page("replies", comment.replies, page, perPage, null, orderBy)));
		}
	}

	public Response addSubComment(String subjectId, String commentUri, String body) throws Exception {
		synchronized (SUBJECTS) {
			Comment comment = find(comments(subjectId), commentUri);
			return comment == null ? unknown(commentUri) : add(comment.replies, body);
		}
	}

	public Response editComment(String subjectId, String commentUri, String body) throws Exception {
		synchronized (SUBJECTS) {
			Comment comment = find(comments(subjectId), commentUri);
			if (comment == null)
				return unknown(commentUri);
			comment.message = richMessage(body);
			return answer(200, json(comment));
		}
	}

	/** Flags the comment as moderated; the project always passes null as third argument. */
	public Response moderateComment(String subjectId, String commentUri, String body) throws Exception {
		synchronized (SUBJECTS) {
			Comment comment = find(comments(subjectId), commentUri);
			if (comment == null)
				return unknown(commentUri);
			comment.moderated = true;
			return answer(200, json(comment));
		}
	}

	public Response removeComment(String subjectId, String commentUri) throws Exception {
		synchronized (SUBJECTS) {
			List<Comment> list = holder(comments(subjectId), commentUri);
			if (list == null)
				return unknown(commentUri);
			list.removeIf(c -> c.id.equals(commentUri));
			return Response.noContent().build();
		}
	}

	/** The users who commented or replied on the subject, each with a count, in order of first comment. */
	public Response getContributions(String subjectId, String page, String perPage, String totalPages, String orderBy)
			throws Exception {
		synchronized (SUBJECTS) {
			Map<String, Integer> counts = new LinkedHashMap<>();
			count(comments(subjectId), counts);
			List<JsonObject> items = new ArrayList<>();
			counts.forEach((login, n) -> items.add(Json.createObjectBuilder().add("user", login).add("count", n).build()));
			return answer(200, page("contributions", items, page, perPage, null, orderBy));
		}
	}

	// ------------------------------------------------------------------ stand-in internals

	private static List<Comment> comments(String subjectId) {
		return SUBJECTS.computeIfAbsent(subjectId, s -> new ArrayList<>());
	}

	private Response add(List<Comment> list, String body) {
		Comment comment = new Comment(user, richMessage(body));
		list.add(comment);
		return answer(201, json(comment));
	}

	private static String richMessage(String body) {
		return Json.createReader(new StringReader(body)).readObject().getString("richMessage");
	}

	/** The list that holds the comment of this id, among the comments and their replies. */
	private static List<Comment> holder(List<Comment> list, String id) {
		for (Comment comment : list) {
			if (comment.id.equals(id))
				return list;
			List<Comment> inReplies = holder(comment.replies, id);
			if (inReplies != null)
				return inReplies;
		}
		return null;
	}

	private static Comment find(List<Comment> list, String id) {
		List<Comment> holder = holder(list, id);
		return holder == null ? null : holder.stream().filter(c -> c.id.equals(id)).findFirst().get();
	}

	private static void count(List<Comment> list, Map<String, Integer> counts) {
		for (Comment comment : list) {
			counts.merge(comment.author, 1, Integer::sum);
			count(comment.replies, counts);
		}
	}

	private static JsonObjectBuilder json(Comment comment) {
		return Json.createObjectBuilder().add("id", comment.id).add("author", comment.author).add("date", comment.date)
				.add("richMessage", comment.message).add("moderated", comment.moderated)
				.add("replies_count", comment.replies.size());
	}

	/** One page of the items under the given key, with page, page_size, total_pages and total_entries. */
	private static JsonObjectBuilder page(String key, List<?> all, String page, String perPage, String offset,
			String orderBy) {
		List<Object> items = new ArrayList<>(all);
		if (!"oldest".equals(orderBy))
			Collections.reverse(items);
		int size = Math.max(1, number(perPage, 20)), number = Math.max(1, number(page, 1));
		int from = Math.min(items.size(), Math.max(0, number(offset, (number - 1) * size)));
		JsonArrayBuilder array = Json.createArrayBuilder();
		for (Object item : items.subList(from, Math.min(items.size(), from + size)))
			array.add(item instanceof Comment ? json((Comment) item).build() : (JsonObject) item);
		return Json.createObjectBuilder().add(key, array).add("page", number).add("page_size", size)
				.add("total_pages", (items.size() + size - 1) / size).add("total_entries", items.size());
	}

	private static int number(String text, int otherwise) {
		return text == null || text.isEmpty() ? otherwise : Integer.parseInt(text);
	}

	private static Response answer(int status, JsonObjectBuilder entity) {
		return Response.status(status).entity(entity.build().toString()).type(MediaType.APPLICATION_JSON).build();
	}

	private static Response unknown(String commentUri) {
		return ENORest3DCommentServices.buildResponseFromOtherService(404, "No comment " + commentUri, null);
	}
}
