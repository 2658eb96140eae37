/*
 * Logs in with the basic credentials of the request and resolves <vault>/<backup>/content. It then
 * writes two files there: the running configuration and the bundled backup configuration. Next it
 * creates a repository on that folder from the bundled file and has JCRCopyRepository copy the
 * session's repository into it. The session is logged out on every path past the login, and the
 * reply is an XML fragment holding the target path and an id built from the host name.
 */
package com.ralnoro.contentserver.j2ee.controller;

import com.ralnoro.contentserver.core.JCRCopyRepository;
import com.ralnoro.contentserver.core.TenantRepositoryImpl;
import com.ralnoro.contentserver.core.config.SASRepositoryConfigurationParser;

import java.io.File;
import java.net.InetAddress;

import javax.annotation.Resource;
import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.server.BasicCredentialsProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.util.ResourceUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The copy the backup server asks for (POST /admin/copy?backup=id, basic authentication): copies every
 * tenant of the running repository with JCRCopyRepository into the folder <vault>/<id>/content of the
 * backup server's vault, a repository of its own there (backup-repository.xml) with the running
 * repository's configuration in Backup_RepositoryXML for the recovery.
 */
@Controller
public class CopyRepositoryController {
	@Resource(name = "contentRepository")
	private Repository repository;

	@Value("${scs.backup.vault}")
	private String vault;

	@Value("${scs.repository.config}")
	private String config;

	@RequestMapping(value = "/admin/copy", method = RequestMethod.POST, produces = "application/xml")
	@ResponseBody
	public String copy(@RequestParam("backup") String backup, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Session session;
		try {
			// A failed login answers 401 with the exception message and returns no body; other
			// exceptions propagate.
			session = repository.login(new BasicCredentialsProvider(null).getCredentials(request));
		} catch (LoginException e) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			return null;
		}
		File target = new File(new File(vault, backup), "content").getAbsoluteFile();
		try {
			// Compares canonical paths with a trailing separator appended. For example,
			// backup=../vault2 resolves to /vault2/content, which a bare prefix test on /vault
			// would let through; here it gets 400.
			if (!target.getCanonicalPath().startsWith(new File(vault).getCanonicalPath() + File.separator)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			// The running configuration is kept only as a copy; the new repository is built from
			// the bundled file written next.
			FileUtils.copyFile(ResourceUtils.getFile(config), new File(target, "Backup_RepositoryXML/repository.xml"));
			FileUtils.copyURLToFile(getClass().getResource("/com/ralnoro/contentserver/j2ee/backup-repository.xml"),
					new File(target, "repository.xml"));
			// session.getRepository() must be a TenantRepositoryImpl, or the cast fails after the
			// files are written and the session is still logged out.
			JCRCopyRepository.copy((TenantRepositoryImpl) session.getRepository(), TenantRepositoryImpl.create(
					SASRepositoryConfigurationParser.create(new File(target, "repository.xml").getPath(), target.getPath())));
		} finally {
			session.logout();
		}
		return "<backup><path>" + target.getAbsolutePath() + "</path><instanceid>SASContentServer_"
				+ InetAddress.getLocalHost().getHostName() + "</instanceid></backup>";
	}
}
