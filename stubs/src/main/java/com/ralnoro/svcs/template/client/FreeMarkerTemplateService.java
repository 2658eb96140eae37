/*
 * Stand-in for the platform template service: FreeMarker templates read from files on the class
 * path (or from the folder the "directory" property names), looked up for the locale first
 * (name_de_DE.ext, name_de.ext, then name.ext).
 */
package com.ralnoro.svcs.template.client;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.FileTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;

public class FreeMarkerTemplateService implements TemplateServiceInterface
{
    private static final Logger logger = Logger.getLogger(FreeMarkerTemplateService.class);

    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);

    public FreeMarkerTemplateService()
    {
        configuration.setTemplateLoader(new ClassTemplateLoader(FreeMarkerTemplateService.class, "/"));
        configuration.setDefaultEncoding("UTF-8");
    }

    public void setDirectory(String directory) throws IOException
    {
        if (directory != null && directory.length() > 0)
            configuration.setTemplateLoader(new FileTemplateLoader(new File(directory)));
    }

    public String applyTemplate(String path, String name, String extension, Locale locale, Map<String, Object> variables)
    {
        String file = path + "/" + name + extension;
        try
        {
            Template template = configuration.getTemplate(file, locale == null ? Locale.getDefault() : locale);
            StringWriter out = new StringWriter();
            template.process(variables, out);
            return out.toString();
        }
        catch (TemplateNotFoundException e)
        {
            logger.debug("No template " + file);
            return null;
        }
        catch (IOException e)
        {
            logger.error("Unable to read template " + file + ": " + e.getMessage());
            return null;
        }
        catch (TemplateException e)
        {
            logger.error("Unable to render template " + file + ": " + e.getMessage());
            return null;
        }
    }
}
