/*
 * Prints a JSON response body as indented name/value lines by walking it with a Jackson streaming
 * parser. keyStack holds the names of the arrays being printed: its size sets the tab depth, and
 * an array's name is popped at its END_ARRAY. PrintOutput, startObjMethod, printFieldValue and
 * parseArray call each other recursively and all advance the one shared parser jp. Arrays named in
 * the service's FilterNode list are skipped. Statuses 200, 201 and 202 get the full walk; other
 * statuses print only top-level fields.
 */
package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.BasicResponse;
import com.ralnoro.svcs.batch.rest.model.Service;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

public class JsonDecorator implements ResponseDecorator {

	private static final Logger logger = Logger.getLogger(ResponseDecorator.class);

	Stack<String> keyStack = new Stack<String>();

	private List<String> filterNode;

	JsonParser jp;

	public void decorate(BasicResponse response, Service service) throws Exception {

		filterNode = service.getFilterNode();

		Map<String, List<String>> param = service.getOutputParams();

		if (param != null && param.size() > 0) {
			logger.info(RB.getStringResource("JsonDecorator.output.parameter.info.txt"));

		}

		JsonFactory f = new MappingJsonFactory();

		jp = f.createJsonParser(response.getRawResponse());

		JsonToken startToken;

		// move to start; the root must be a JSON object
		startToken = jp.nextToken();
		// Output needs a root object; anything else, including an empty body where nextToken gives
		// null, only logs a message.
		if (startToken != JsonToken.START_OBJECT) {
			logger.info(RB.getStringResource("JsonDecorator.root.object.error.txt"));
			return;
		}

		// The heading is the configuration file name up to its first dot, read from
		// EnvironmentContextHolder, which must already be set.
		System.out.println(EnvironmentContextHolder.get().getConfigFileName().substring(0,
				EnvironmentContextHolder.get().getConfigFileName().indexOf(".")));

		if (response.getStatusCode() == 200 || response.getStatusCode() == 201 || response.getStatusCode() == 202) {
			while (startToken != JsonToken.END_OBJECT && startToken != null) {

				PrintOutput(startToken);
				startToken = jp.nextToken();
			}
		} else {
			PrintErrorObject(startToken);
		}
		jp.close();
	}

	/**
	 * For error bodies, prints each top-level name with the text of its value, leaving out values
	 * that end in .txt or .fmt.
	 */
	private void PrintErrorObject(JsonToken token) throws JsonProcessingException, IOException {
		if (token == JsonToken.START_OBJECT) {

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String strToken = jp.getCurrentName();
				jp.nextValue();
				String strVal = jp.getText();
				if (!strVal.endsWith(".txt") && !strVal.endsWith(".fmt")) {
					System.out.println(strToken + " : " + strVal.trim());
				}
			}

		}
	}

	/**
	 * Dispatches one token. Example: {"items":[{"a":1},{"a":2}]} prints a tab and items, then two
	 * tabs and a:<tab>1. The second element reaches here from the caller's loop as START_OBJECT
	 * and prints two tabs and a:<tab>2. END_ARRAY then pops items.
	 */
	private void PrintOutput(JsonToken token) throws JsonParseException, IOException {

		switch (token) {

		case START_OBJECT:
			startObjMethod();
			break;
		case START_ARRAY:
			parseArray();
			break;

		case FIELD_NAME:
			printFieldValue();

			break;
		case END_ARRAY:
			// Every end array is associated with field name whose value array
			if (keyStack.isEmpty() == false) {

				keyStack.pop();
				if (keyStack.isEmpty() == false) {
					String tab = getTabsString();
					// After the pop, the enclosing array's name is printed again at its depth as a
					// heading for that array's remaining elements.
					System.out.println(tab + keyStack.lastElement());
				}
				jp.skipChildren();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A field holding an object is walked without printing its own name. Scalars print one tab
	 * deeper than the current array depth, and null values print nothing.
	 */
	private void printFieldValue() throws JsonParseException, IOException {

		// FIELD_NAME indicates it can be an object or an array or a value
		String FieldName = jp.getCurrentName();

		if (FieldName != null) {
			// checking the next token to determine the object, array or value
			JsonToken chkToken = jp.nextToken();
			if (chkToken == JsonToken.START_OBJECT) {
				startObjMethod();
			} else if (chkToken == JsonToken.START_ARRAY) { // Start
															// array
				boolean printArray = false;

				if (filterNode == null) {
					printArray = true;
				} else if (!filterNode.contains(FieldName)) {
					printArray = true;
				}
				if (printArray) {
					keyStack.push(FieldName);
					parseArray();
				} else
				// if node should be excluded from output call
				// skipChildren to free
				// internal buffer
				{
					// skipChildren jumps to the matching END_ARRAY, so nothing of a filtered array
					// is printed and no name is pushed.
					jp.skipChildren();
				}

			} else if (chkToken != JsonToken.VALUE_NULL) {
				String tab = getTabsString() + "\t";
				System.out.println(tab + jp.getCurrentName() + ":\t" + jp.getText());
			}
		}
	}

	/**
	 * Gives the innermost open array name, or an empty string when no named array is open.
	 */
	private String getKeyFromStack() {
		String key = "";
		if (!keyStack.isEmpty()) {
			key = keyStack.lastElement();
			return key;
		}
		return key;
	}

	/**
	 * Consumes tokens up to the END_OBJECT of the object just entered; nested objects run their
	 * own loops, so each END_OBJECT closes one level.
	 */
	private void startObjMethod() throws JsonParseException, IOException {
		JsonToken current = jp.nextToken();
		while (current != JsonToken.END_OBJECT) {
			PrintOutput(current);
			current = jp.nextToken();
		}
	}

	// prints the array starting at the current token
	private void parseArray() throws JsonParseException, IOException {
		String strTab = getTabsString(); // For formatting with tabs
		// Only the first element is handled here. An object prints the array name as a heading and
		// is walked, and later elements return through the caller's loop.
		JsonToken token = jp.nextToken();
		if (token == JsonToken.START_OBJECT) {

			System.out.println(strTab + getKeyFromStack());

			startObjMethod();
		}

		else if (token == JsonToken.VALUE_STRING || token == JsonToken.VALUE_NUMBER_INT
				|| token == JsonToken.VALUE_NUMBER_FLOAT || token == JsonToken.VALUE_TRUE
				|| token == JsonToken.VALUE_FALSE) {

			System.out.print(strTab + getKeyFromStack() + ":" + "\t");
			System.out.print(jp.getText());
			// Arrays of strings, numbers or booleans print on one line as "name:\tv1, v2"; the
			// array ends here, so its name is popped.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				System.out.print(", " + jp.getText());
			}
			System.out.print("\n");

			if (keyStack.isEmpty() == false) {
				keyStack.pop();
			}

		} else {

			// An empty array prints its name alone and pops it here, because its END_ARRAY has
			// already been read; a nested array prints only the name.
			System.out.println(strTab + getKeyFromStack());
			if (token == JsonToken.END_ARRAY && keyStack.isEmpty() == false) {
				keyStack.pop();
			}

		}
	}

	// For formatting with tabs
	private String getTabsString() {
		// One tab per open array name: two names on the stack give two tabs.
		String tab = "";
		if (keyStack.isEmpty() == false) {
			for (int i = 0; i < keyStack.size(); i++) {
				tab = tab + "\t";
			}
		}

		return tab;

	}

}
