/*
 * Command-line entry point that turns dash-prefixed arguments into connection settings and a table
 * of lowercased options, loads a YAML service definition from the conf folder named by the
 * configFile system property, and runs it. Option values fill $name$ placeholders in the YAML
 * method, endpoint and optionals, and they select the request body, the async job path and the
 * help output. The built Service goes to ServiceExecutor, and RestUtil writes the response before
 * a ResponseDecorator prints it. parse must fill prop before setService reads it, and the context
 * is published through EnvironmentContextHolder before the service runs.
 */
package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.BasicResponse;
import com.ralnoro.svcs.batch.rest.model.EnvironmentContext;
import com.ralnoro.svcs.batch.rest.model.FormParams;
import com.ralnoro.svcs.batch.rest.model.Service;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class BatchDriver {
    private static final Logger logger = Logger.getLogger(BatchDriver.class);

    /**
     * Option table filled by parse. Keys are flag names in lower case. Each value is the argument
     * that followed the flag, or an empty string for help and async. Later lookups therefore use
     * lowercase keys.
     */
    Properties prop = new Properties();

    /**
     * Walks the arguments left to right and pairs each -name with the next plain token. Host,
     * port, user, password, protocol, profile and maxattempt are copied into the returned context,
     * and each stored pair also lands in prop. Example: -host h1 -async -help gives host h1, then
     * stores async and help, each with an empty value.
     */
    private EnvironmentContext parse(String[] command) throws Exception {

	boolean flag = true;
	String param = null;
	String value = null;

	EnvironmentContext ctx = new EnvironmentContext();

	// get arguments
	if (command != null && command.length > 0) {
	    // prevToken counts the dash tokens seen in a row since the last value; a second one in a
	    // row means the earlier flag had no value.
	    int prevToken = 0;
	    int index = 1;

	    for (index = 0; index < command.length; index++) {

		String token = command[index];

		if (token.startsWith("-")) {
		    param = token.substring(1);
		    prevToken++;
		} else {
		    value = token;
		    prevToken = 0;
		}

		// case for boolean type values
		if (prevToken == 2) {
		    // With two flags in a row, step back and handle the earlier flag alone with a null
		    // value. After the reset below, the loop's increment lands on the later flag again, so
		    // that flag is read afresh.
		    index--;
		    token = command[index];
		    param = token.substring(1);
		}

		// && binds tighter than ||, so a pair is handled when both parts are set. It is also
		// handled when only the flag is set and either a second flag followed or this is the last
		// argument.
		if (param != null && value != null || (param != null && value == null)
			&& (prevToken == 2 || index == command.length - 1)) {

		    if (param.equalsIgnoreCase("host")) {
			ctx.setHost(value);
		    } else if (param.equalsIgnoreCase("port")) {
			ctx.setPort(value);
		    } else if (param.equalsIgnoreCase("user")) {
			ctx.setUser(value);
		    } else if (param.equalsIgnoreCase(("password"))) {
			ctx.setPassword(value);
		    } else if (param.equalsIgnoreCase("protocol")) {
			ctx.setProtocol(value);
		    } else if (param.equalsIgnoreCase("profile")) {
			// Once a profile value is missing, no later profile value is accepted.
			if (value == null || value != null && flag == false) {
			    flag = false;
			    logger.error(Message.format(RB.getStringResource("BatchDriver.argument.value.null.fmt"),
				    param));
			} else {
			    ctx.setProfile(value);
			}
		    } else if (param.equalsIgnoreCase("maxattempt")) {
			ctx.setNo_of_attemp_allowed(value);
		    }

		    // help and async take no value; the empty string lets them pass the null check below
		    // and be stored.
		    if (param.equalsIgnoreCase("Help") || param.equalsIgnoreCase("async"))
			value = "";

		    param = param.toLowerCase(); // Convert to Lower Case.

		    // Properties, being a Hashtable, rejects null values, so a flag that needed a value
		    // but has none is only logged and never stored.
		    if (value == null && !param.equalsIgnoreCase("Help") && !param.equalsIgnoreCase("async")) {
			logger.error(Message.format(RB.getStringResource("BatchDriver.argument.value.null.fmt"), param));
		    } else {
			prop.put(param, value);
		    }

		    // Reset the vars
		    param = null;
		    // Clearing value stops an old value from pairing with the next flag.
		    value = null;
		    prevToken = 0;
		}
	    }
	}
	return ctx;
    }

    /**
     * The service runs only when the configFile property names a file that RestUtil reports
     * present, and host, port, user and password were all given without -help. With -help the
     * Usage section is printed instead; any other missing credential prints a credential message.
     * Exceptions end the run with a message on standard output and an info log entry.
     */
    public static void main(String[] args) {

	BatchDriver cmd = new BatchDriver();

	try {
	    // first parse all commands from user
	    EnvironmentContext context = cmd.parse(args);
	    // Set as a JVM system property, e.g. -DconfigFile=name.yml; setService looks the file up
	    // under the conf folder.
	    String fileName = System.getProperty("configFile");
	    boolean isConfigurationFileExist = RestUtil.getConfigFileStatus(fileName);

	    if (fileName != null && isConfigurationFileExist) {
		context.setConfigFileName(fileName);

		if (context.getHost() != null && context.getPort() != null && context.getUser() != null
			&& context.getPassword() != null && cmd.prop.containsKey("help") == false) {

		    // Must be published before any decorator runs, because JsonDecorator reads the
		    // configuration file name back from the holder.
		    EnvironmentContextHolder.set(context);

		    logger.info(Message.format(RB.getStringResource("BatchDriver.http.credential.fmt"),
			    context.getHost(), context.getPort(), context.getUser()));
		    logger.info(Message.format(RB.getStringResource("BatchDriver.rest.configfile.name.fmt"),
			    context.getConfigFileName()));

		    // Load Service Definition
		    Service service = cmd.setService(fileName);

		    // setService returns null when the YAML file loads to no object.
		    if (service != null) {

			// Execute Service
			ServiceExecutor exe = new ServiceExecutor();

			// default case no input operation type
			if (fileName.equals("sas-list-backups.yml")) { // Special
								      // case to
								      // handle
								      // backup
								      // and
								      // restore
								      // output
								      // parsing

			    if (cmd.prop.containsKey("operationtype")) {

				if (cmd.prop.getProperty("operationtype") != null
					&& cmd.prop.getProperty("operationtype").equals("")) {
				    System.out.println(RB.getStringResource("BatchDriver.operationtype.value.missing.txt"));
				}

				// For the list-backups definition, -operationtype replaces every occurrence of the
				// text backups in the relative URL, so operationtype restores queries restore
				// history instead.
				String restoresHistoryURL = service.getRelURL().replace("backups",
					cmd.prop.getProperty("operationtype"));
				service.setRelURL(restoresHistoryURL);

				// Execute Service for backups
				BasicResponse response = exe.execute(service);

				if (response != null) {

				    // write output to file
				    RestUtil.writeFile(response);

				    // Process Response
				    ResponseDecorator decorator = context.getDecorator(response);

				    decorator.decorate(response, service);
				}
			    } else { // Both Backup and restore will be
				     // executed.

				// Execute Service for backups
				BasicResponse response = exe.execute(service);

				if (response != null) {

				    // write output to file
				    RestUtil.writeFile(response);

				    // Process Response
				    ResponseDecorator decorator = new HistoryJsonDecorator();
				    // A single HistoryJsonDecorator prints both runs and takes its banner from the
				    // service URL.
				    decorator.decorate(response, service);

				    // Switching the URL before the second run makes that run query restores and
				    // gives it the recovery banner.
				    String restoresHistoryURL = service.getRelURL().replace("backups", "restores");
				    service.setRelURL(restoresHistoryURL);

				    // Execute Service for Restores
				    response = exe.execute(service);
				    decorator.decorate(response, service);
				}
			    }

			} else {

			    // Execute Service
			    BasicResponse response = exe.execute(service);

			    if (response != null) {

				RestUtil.writeFile(response);

				// A 204 response has no body to print, so only a success line is shown, naming the
				// file up to its first dot: export.yml gives export. Any other status goes to the
				// context's decorator.
				if (response.getStatusCode() == 204) {
				    // Print
				    // "< Name of configuration file > generated
				    // successfully"
				    System.out.println(Message.format(
					    RB.getStringResource("BatchDriver.request.success.fmt"),
					    fileName.substring(0, fileName.indexOf("."))));
				    logger.info(Message.format(
					    RB.getStringResource("BatchDriver.request.success.fmt"),
					    fileName.substring(0, fileName.indexOf("."))));
				} else {

				    // Process Response
				    ResponseDecorator decorator = context.getDecorator(response);
				    decorator.decorate(response, service);
				}
			    } else {
				logger.error(RB.getStringResource("BatchDriver.http.response.null.txt"));
				System.out.println(RB.getStringResource("BatchDriver.http.response.null.txt"));
			    }
			}

		    } else {

			logger.info(Message.format(RB.getStringResource("BatchDriver.service.fail.fmt"),
				context.getConfigFileName()));
			System.out.println(Message.format(RB.getStringResource("BatchDriver.service.fail.fmt"),
				context.getConfigFileName()));
		    }
		} else if (cmd.prop.containsKey("help")) {
		    // printHelp reads the key configfile from prop, so it is copied here from the system
		    // property, replacing any -configfile argument.
		    cmd.prop.put("configfile", System.getProperty("configFile"));
		    cmd.printHelp();
		} else {
		    logger.error(RB.getStringResource("BatchDriver.incorrect.credential.txt"));
		    System.out.println(RB.getStringResource("BatchDriver.incorrect.credential.txt"));
		}
	    } else {
		// Reached when configFile is unset or RestUtil reports the file absent.
		logger.error(Message.format(RB.getStringResource("BatchDriver.configuration.file.absent.fmt"),
			fileName));
		System.out.println(Message.format(RB.getStringResource("BatchDriver.configuration.file.absent.fmt"),
			fileName));
	    }

	} catch (FileNotFoundException e) {
	    // Both handlers print the null-response text followed by the exception message.
	    System.out.println(RB.getStringResource("BatchDriver.http.response.null.txt") + " : "
		    + e.getLocalizedMessage());
	    logger.info(e);
	} catch (Exception e) {
	    System.out.println(RB.getStringResource("BatchDriver.http.response.null.txt") + " : "
		    + e.getLocalizedMessage());
	    logger.info(e);
	}

    }

    /**
     * Loads the YAML named by prop's configfile under conf and prints its Usage section.
     */
    private void printHelp() throws FileNotFoundException {
	String path = "conf" + File.separator + prop.get("configFile".toLowerCase());
	Object obj = RestUtil.getYamlObject(path);
	LinkedHashMap<String, ?> map = (LinkedHashMap<String, ?>) obj;
	getUsage(map);

    }

    private void getUsage(LinkedHashMap<String, ?> map) {

	Map<String, ?> usage = (Map<String, ?>) map.get("Usage");
	System.out.println(RB.getStringResource("BatchDriver.usage.txt"));
	RestUtil.PrintIterativeHAshMap(usage);

    }

    /**
     * Builds the Service from conf/<fileName>. The method and endpoint get their $name$
     * placeholders filled from prop, /jobs is added for -async before the optionals query string,
     * and the YAML headers are copied. Post, put and delete also get a request body. Form params,
     * output formats and filter nodes are then set from the YAML map. Returns null when the YAML
     * loads to null.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Service setService(String fileName) throws FileNotFoundException {

	Service service = null;

	String path = "conf" + File.separator + fileName;

	Object obj = RestUtil.getYamlObject(path);
	if (obj != null) {

	    LinkedHashMap<String, ?> map = (LinkedHashMap<String, ?>) obj;

	    String method = getMethod(map);
	    String serviceEndPoint = getEndPointURL(map);

	    /*
	     * append /jobs at the end of end point url in case of async
	     * operations
	     */
	    if (prop.containsKey("async")) {
		// Added before the optionals, so the query string follows /jobs: endpoint /e becomes
		// /e/jobs?limit=10.
		serviceEndPoint = serviceEndPoint + "/jobs";
	    }

	    serviceEndPoint = getOptionalsappendedtoUrl(serviceEndPoint, map);

	    // Create Service Endpoint
	    service = new Service(method.toString(), serviceEndPoint.toString());

	    // Add Headers
	    AddRequestHeader(service, map);

	    // Process the request body
	    if (method.equalsIgnoreCase("post")
		    || method.equalsIgnoreCase("put")
		    || method.equalsIgnoreCase("delete")) {
		String jsonStr = null;
		/*
		 * If request body file name is not passed as command line
		 * argument, a default request body is added
		 */
		if (prop.containsKey("inputdata")) {
		    // The body is the contents of the -inputdata file, or null when RestUtil cannot load
		    // that file. Without -inputdata, a fixed comment object is sent.
		    jsonStr = getRequestBody(map);
		} else {
		    logger.warn(RB.getStringResource("BatchDriver.default.comment.used.txt"));
		    jsonStr = "{\"comment\" : \"Comment-Default\"}";
		}
		service.setRequestBody(jsonStr);
	    }
	    // Add Form Parameters
	    FormParams fParam = getFormParameter(map);
	    service.setForm(fParam);

	    // Add Output Formats
	    Map<String, List<String>> outputParm = getOutputParams(map);
	    service.setOutputParams(outputParm);

	    // Add FilterNode
	    List<String> skipnode = getFilterNode(map);
	    service.setFilterNode(skipnode);

	}
	return service;
    }

    /**
     * Wraps a comment member and the comma-separated excludefilter option into one JSON object;
     * the option must be set, since split is called on it. Example: "comment" : "x" with
     * excludefilter a,b gives {"comment" : "x","excludeFilter" :[{"excludedSource":
     * "a"},{"excludedSource": "b"}]}.
     */
    private String getFilterOptions(String strComment) {
	String filter = (String) prop.get("excludeFilter".toLowerCase());
	String[] array = filter.split(",");

	StringBuffer sb = new StringBuffer();

	sb.append("{");
	sb.append(strComment);
	sb.append(",");
	sb.append("\"excludeFilter\" :");
	sb.append("[");

	for (int i = 0; i < array.length; i++) {
	    sb.append("{");
	    sb.append("\"excludedSource\": \"" + array[i].toString() + "\"");
	    if (i != array.length - 1) {
		sb.append("},");
	    } else
		sb.append("}");
	}

	sb.append("]");
	sb.append("}");
	return sb.toString();

    }

    /**
     * Returns the -comment option as a JSON member, or null when no comment was given.
     */
    private String getUserComment() {
	String strComment = null;

	if (prop.containsKey("comment")) {

	    strComment = generateCommentJson((String) prop.get("comment"));
	}

	return strComment;
    }

    /**
     * Produces a member fragment rather than a whole object: nightly becomes "comment" :
     * "nightly".
     */
    private String generateCommentJson(String strComment) {
	return "\"comment\" : " + "\"" + strComment + "\"";
    }

    private Map<String, List<String>> getOutputParams(LinkedHashMap<String, ?> map) {
	return (Map<String, List<String>>) map.get("OutputFormat");
    }

    /**
     * Builds form parameters from the YAML Params list of name=value strings. Each is split at its
     * first = and trimmed, so "a = b=c" gives a and b=c. Every entry needs an =, or the substring
     * call fails. Returns null for a missing or empty list.
     */
    private FormParams getFormParameter(LinkedHashMap<String, ?> map) {
	FormParams fp = null;
	List<String> param = (List<String>) map.get("Params");
	if (param != null && param.size() > 0) {

	    FormParams.FormBuilder fb = FormParams.FormBuilder.getBuilder();

	    for (int i = 0; i < param.size(); i++) {
		String nm = param.get(i);
		String key = nm.substring(0, nm.indexOf("="));
		String val = nm.substring((nm.indexOf("=") + 1), nm.length());

		fb.add(key.trim(), val.trim());
	    }

	    fp = fb.buildForm();
	}
	return fp;
    }

    /**
     * Reads the whole -inputdata file through RestUtil; a file RestUtil cannot locate is logged
     * and yields null.
     */
    private String getRequestBody(LinkedHashMap<String, ?> map) throws FileNotFoundException {

	String requestBody = null;
	if (prop.containsKey("inputdata")) {

	    String filename = (String) prop.get("inputdata");
	    File file = RestUtil.LoadDataFile(filename);
	    if (file != null) {
		requestBody = RestUtil.getContent(file);
	    } else {
		logger.error(Message.format(RB.getStringResource("BatchDriver.incorrect.filepath.fmt"), filename));
	    }
	}
	return requestBody;
    }

    /**
     * Copies each YAML Header entry onto the service with key and value trimmed; a missing or
     * empty map adds nothing.
     */
    private void AddRequestHeader(Service service, LinkedHashMap<String, ?> map) {
	Map<String, String> header = (Map<String, String>) map.get("Header");
	if (header != null && header.size() > 0) {
	    for (String key : header.keySet()) {
		service.addHeader(key.toString().trim(), header.get(key).toString().trim());
	    }
	}
    }

    /**
     * Both this and getMethod read a YAML string key, fill its $name$ placeholders from prop, and
     * trim the result.
     */
    private String getEndPointURL(LinkedHashMap<String, ?> map) {
	String endurl = CheckForVariable((String) map.get("ServiceEndPoint"));
	return endurl.trim();
    }

    private String getMethod(LinkedHashMap<String, ?> map) {
	String method = CheckForVariable((String) map.get("Method"));
	return method.trim();
    }

    /**
     * Appends the YAML optionals, a comma-separated list of name:value pairs with placeholders
     * filled, as query parameters. Example: endpoint /e with optionals limit:10, sort:name gives
     * /e?limit=10&sort=name. If /e already holds a ?, the pairs follow an & instead.
     */
    private String getOptionalsappendedtoUrl(final String endPointUrl, LinkedHashMap<String, ?> map) {

	String optionals = (String) map.get("optionals");

	StringBuilder tempUrl = new StringBuilder(endPointUrl);

	if (optionals != null) {
	    optionals = CheckForVariable(optionals);
	    optionals = optionals.trim();
	    String[] params = optionals.split((","));
	    if (params.length > 0) {
		boolean nextParam = false;
		if (!tempUrl.toString().contains("?"))
		    tempUrl.append("?");
		else
		    nextParam = true;
		for (String param : params) {
		    param = param.trim();
		    // After the first two-part entry, an & comes before every later entry, written or not.
		    // Entries that do not split into exactly two parts on : are dropped, so a value
		    // containing : is left out.
		    if (nextParam)
			tempUrl.append("&");
		    String[] keyValue = param.split((":"));
		    if (keyValue.length == 2) {
			// Values still holding an unresolved $variable$ are left out
			if (!keyValue[1].trim().startsWith("$") && !keyValue[1].trim().endsWith("$"))
			    tempUrl.append(keyValue[0].trim() + "=" + keyValue[1].trim());
			nextParam = true;
		    }
		}
	    }
	}
	return tempUrl.toString();
    }

    // Replaces every $key$ in the input with the matching command line value
    private String CheckForVariable(String input) {
	String out = "";
	Iterator<Object> keys = prop.keySet().iterator();
	while (keys.hasNext()) {
	    String key = (String) keys.next();
	    if (input != null && input.contains("$" + key + "$")) {
		out = input.replace("$" + key + "$", (CharSequence) prop.get(key));
		input = out;
	    }
	}
	return input.trim();
    }

    /**
     * Returns the YAML FilterNode list, the array field names JsonDecorator leaves out of its
     * output.
     */
    @SuppressWarnings("unchecked")
    private List<String> getFilterNode(LinkedHashMap<String, ?> map) {
	return (List<String>) map.get("FilterNode");
    }

}
