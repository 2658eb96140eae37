/*
 * Runs the BatchDriver entry point against an in-process HTTP server on a free loopback port and
 * checks both the requests it sends and what it prints. The handler records each request as
 * method, URI, Authorization header and body, then answers with the status, content type and body
 * set by answer; status 0 closes the connection unanswered. run sets the configFile property
 * naming a service definition and captures System.out around main, and login adds the four
 * connection arguments.
 */
package com.ralnoro.svcs.batch.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs BatchDriver.main with the service definitions shipped in conf/ against a loopback server.
 */
public class BatchDriverTest {

    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private String contentType;
    private String body;
    private int status;

    @Before
    public void startServer() throws Exception {
	// Port 0 lets the system choose a free port, which login reads back.
	server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	server.createContext("/", new HttpHandler() {
	    public void handle(HttpExchange ex) throws java.io.IOException {
		InputStream in = ex.getRequestBody();
		requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
			+ ex.getRequestHeaders().getFirst("Authorization") + " "
			+ IOUtils.toString(in, StandardCharsets.UTF_8));
		if (status == 0) { // drop the connection without an answer
		    ex.close();
		    return;
		}
		// $path$ in the body becomes the request path, so the printout shows which URL each answer
		// came from.
		byte[] data = body.replace("$path$", ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
		if (contentType != null)
		    ex.getResponseHeaders().set("Content-Type", contentType);
		// For 204 the length -1 means no body; every other answer sends its bytes with their exact
		// length.
		ex.sendResponseHeaders(status, status == 204 ? -1 : data.length);
		ex.getResponseBody().write(status == 204 ? new byte[0] : data);
		ex.close();
	    }
	});
	server.start();
    }

    @After
    public void stopServer() {
	server.stop(0);
	// The property is cleared so a later run without a config file does not pick up this one.
	System.clearProperty("configFile");
    }

    private void answer(int code, String type, String text) {
	status = code;
	contentType = type;
	body = text;
    }

    private String run(String configFile, String... args) {
	if (configFile != null)
	    System.setProperty("configFile", configFile);
	PrintStream out = System.out;
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	// Autoflush sends everything main prints to the buffer, and the original stream is put back
	// even when main throws.
	System.setOut(new PrintStream(buffer, true));
	try {
	    BatchDriver.main(args);
	} finally {
	    System.setOut(out);
	}
	// Carriage returns are removed so the expected text holds whatever the line separator is.
	return buffer.toString().replace("\r", "");
    }

    private String[] login(String... more) {
	List<String> args = new ArrayList<String>();
	Collections.addAll(args, "-host", "127.0.0.1", "-port", String.valueOf(server.getAddress().getPort()),
		"-user", "admin", "-password", "secret");
	Collections.addAll(args, more);
	return args.toArray(new String[0]);
    }

    private static final String AUTH = "Basic YWRtaW46c2VjcmV0"; // admin:secret

    @Test
    public void listBackupsPrintsBackupThenRecoveryHistory() {
	// One answer serves both requests, and the printed name shows each request's path.
	answer(200, "application/json",
		"{\"items\":[{\"name\":\"$path$\",\"links\":[{\"rel\":\"self\"}],\"sources\":[\"DATABASE\",\"CONTENTSERVER\"]}]}");

	String out = run("sas-list-backups.yml", login("-limit", "5"));

	// Two GETs, backups then restores, each passing the limit on and sending an empty body.
	assertEquals("[GET /BackupService/rest/backups?limit=5 " + AUTH + " , GET /BackupService/rest/restores?limit=5 "
		+ AUTH + " ]", requests.toString());
	// links is left out of the printout and the sources list is joined with commas.
	assertEquals("=========================== Backup History ===========================\n"
		+ "sas-list-backups\n\titems\n\t\tname:\t/BackupService/rest/backups\n\t\tsources:\tDATABASE, CONTENTSERVER\n"
		+ "=========================== Recovery History ===========================\n"
		+ "sas-list-backups\n\titems\n\t\tname:\t/BackupService/rest/restores\n\t\tsources:\tDATABASE, CONTENTSERVER\n",
		out);
    }

    @Test
    public void startBackupPostsInputFileAndAsyncGoesToJobs() throws Exception {
	File input = File.createTempFile("body", ".json");
	FileUtils.writeStringToFile(input, "{\"comment\" : \"before upgrade\"}", "UTF-8");
	answer(202, "application/json;charset=UTF-8", "{\"job\":{\"id\":\"7\",\"state\":\"running\"}}");

	// a flag without value ahead of other arguments
	String out = run("backup-start.yml", login("-inputdata", input.getPath()));
	// -async takes no value and -user after it is still read; this run goes to the jobs path with
	// the default comment, since no input file is given.
	String outAsync = run("backup-start.yml", login("-async", "-user", "admin"));
	input.delete();

	assertEquals("POST /BackupService/rest/backups " + AUTH + " {\"comment\" : \"before upgrade\"}", requests.get(0));
	assertEquals("POST /BackupService/rest/backups/jobs " + AUTH + " {\"comment\" : \"Comment-Default\"}",
		requests.get(1));
	assertEquals("backup-start\n\tid:\t7\n\tstate:\trunning\n", out);
	// Both runs print the same job summary.
	assertEquals(out, outAsync);
    }

    @Test
    public void backupDetailsPrintXmlAndOtherTypesOnlyTheStatus() {
	answer(200, "application/xml", "<backup><name>b1</name><links><link>self</link></links>"
		+ "<sources><source>DATABASE</source><source>CONTENTSERVER</source></sources></backup>");
	// XML is printed as a tree as well, again without links, and the request asks for the full
	// view.
	String xml = run("backup-details.yml", login("-id", "b1"));
	answer(404, "text/plain", "no backup b2");
	String plain = run("backup-details.yml", login("-id", "b2"));

	assertEquals("GET /BackupService/rest/backups/b1?view=full " + AUTH + " ", requests.get(0));
	assertEquals("backup-details\n\tname:\tb1\n\tsources\n\t\tsource:\tDATABASE\n\t\tsource:\tCONTENTSERVER\n", xml);
	// A text/plain answer, here a 404, prints only its status.
	assertEquals("The request ended with HTTP status 404.\n", plain);
    }

    @Test
    public void errorAnswersAndNoContent() throws Exception {
	answer(401, "application/json", "{\"error\":\"Unauthorized\",\"message\":\"bad password\",\"key\":\"x.txt\"}");
	String denied = run("backup-details.yml", login("-id", "b1"));
	answer(204, null, "");
	File input = File.createTempFile("schedule", ".json");
	FileUtils.writeStringToFile(input, "{\"time\" : \"01:30\"}", "UTF-8");
	String done = run("backup-schedule.yml", login("-inputdata", input.getPath()));
	input.delete();

	// A 401 JSON answer prints error and message but not key.
	assertEquals("backup-details\nerror : Unauthorized\nmessage : bad password\n", denied);
	// The second request, after the details GET, is a PUT carrying the input file.
	assertEquals("PUT /BackupService/rest/schedule " + AUTH + " {\"time\" : \"01:30\"}", requests.get(1));
	// A 204 answer prints a completion line.
	assertEquals("backup-schedule completed successfully.\n", done);
    }

    @Test
    public void missingArgumentsConfigFileAndHelp() {
	answer(200, "application/json", "{}");
	// Without -password nothing is sent and the required arguments are listed.
	String noPassword = run("sas-list-backups.yml", "-host", "127.0.0.1", "-port", "1", "-user", "admin");
	String noFile = run("no-such-service.yml", login());
	String help = run("backup-details.yml", "-help");

	// None of these three runs reaches the server.
	assertTrue(requests.isEmpty());
	assertEquals("The arguments -host, -port, -user and -password are required.\n", noPassword);
	assertEquals("The service definition file no-such-service.yml was not found in the conf directory."
		+ " Name it with -DconfigFile=<name>.yml.\n", noFile);
	assertEquals("Usage:\n-host : host of the backup service\n-port : port of the backup service\n"
		+ "-user : user name\n-password : password\n-id : name of the backup\n", help);
    }

    @Test
    public void droppedConnectionIsTriedAgainUpToTheAttemptLimit() {
	answer(0, null, null);
	String out = run("backup-details.yml", login("-id", "b1"));
	// With the default attempt limit a dropped connection is sent three times in all, and the
	// printed message holds no stack trace lines.
	assertEquals(3, requests.size());
	assertTrue(out, out.startsWith("No response was received from the server. : "));
	assertFalse(out, out.contains("\tat "));

	requests.clear();
	// -maxattempt 0 still sends the request once.
	run("backup-details.yml", login("-id", "b1", "-maxattempt", "0"));
	assertEquals(1, requests.size());
    }
}
