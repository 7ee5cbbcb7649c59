/*
 * Loads neon template XML files from their local download folder and inflates them into views,
 * passing each template's settings back into an EditableTemplate. Every call goes through one
 * shared NeonLayoutParser. loadDocument sets that parser's density, and the inflate calls that
 * follow read it, so load a document at the density it will be inflated with before calling
 * inflate. A missing file is logged and reported as a null Document.
 */
package com.peltenix.challa.neon.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.Document;

/**
 * Reads template files and inflates them for an EditableTemplate.
 */
public class TemplateParser {

    /**
     * One parser for all inflates, so the view ids it generates stay unique across the layers of
     * a frame. Inflating runs on the UI thread.
     */
    private static final NeonLayoutParser parser = new NeonLayoutParser();

    /**
     * Parses a template file; null when it is missing or not valid XML.
     */
    public static Document parse(String file) {
        try {
            return parser.parseDocument(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            Logger.logException(" template file not found " + file, e);
            return null;
        }
    }

    /**
     * Parses the local copy of a template in the app language. The last "/" segment of the id
     * names the file. density scales the sizes of the following inflates.
     */
    public static Document loadDocument(Context context, String templateName, float density) {
        // Only the text after the last "/" names the file: "signs/bar/open.xml" gives "open.xml",
        // and an id with no "/" is used whole.
        String[] paths = templateName.split("/");
        String fileName = paths[paths.length - 1];
        String path = TemplateDownloader.getTemplatePath(context, AppUtils.getAppLanguage(context), fileName);
        // Set on the shared parser before parsing, so it also holds for every later inflate until
        // the next loadDocument.
        parser.density = density;
        return parse(path);
    }

    /**
     * Inflates one render mode of the document into parent, passing the Layer's parameters to the
     * template.
     */
    public static View inflate(Context context, EditableTemplate template, Document document,
                               ViewGroup parent, int mode) {
        // A new TemplateSettings per call wraps the target template, so settings from one inflate
        // never reach another template.
        return parser.inflate(context, new TemplateSettings(template), document, parent, mode);
    }

    /**
     * Maps the Layer parameters to EditableTemplate's setters. The version goes to setSuffix, as
     * EditableTemplate.setSource would parse it as a file name.
     */
    private static class TemplateSettings implements NeonTemplateSettings {
        /**
         * Each setter below forwards its value unchanged to this template; the adapter itself
         * stores nothing else.
         */
        private final EditableTemplate template;

        TemplateSettings(EditableTemplate template) {
            this.template = template;
        }

        @Override
        public void setVersion(String version) {
            template.setSuffix(version);
        }

        @Override
        public void setNeonLightness(int neonLightness) {
            template.setNeonIntensity(neonLightness);
        }

        @Override
        public void setNeonBlurRadius(float blurRadius) {
            template.setTextSize(blurRadius);
        }

        @Override
        public void setColors(int[] colors) {
            template.setColors(colors);
        }

        @Override
        public void setColorListType(int colorListType) {
            template.setSymbolCount(colorListType);
        }

        @Override
        public void setColorListIndex(int colorListIndex) {
            template.setColorIndex(colorListIndex);
        }
    }
}
