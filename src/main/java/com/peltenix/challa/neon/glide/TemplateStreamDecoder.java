/*
 * Turns an InputStream into a LayoutTemplate through LayoutTemplate.load; this is the step before
 * TemplateBitmapDecoder in the Glide chain.
 */
package com.peltenix.challa.neon.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.peltenix.challa.neon.layout.LayoutTemplate;

import java.io.IOException;
import java.io.InputStream;

public class TemplateStreamDecoder implements ResourceDecoder<InputStream, LayoutTemplate> {

    @Override
    public boolean handles(InputStream source, Options options) {
        // Accepts every stream, so a stream that holds no template fails only later, inside
        // decode.
        return true;
    }
    @Override
    public Resource<LayoutTemplate> decode(InputStream source, int width, int height, Options options) throws IOException {

        try{
            LayoutTemplate template = LayoutTemplate.load(source);

            return new SimpleResource<LayoutTemplate>(template);

        }  catch (Exception e) {
            // Any failure, checked or unchecked, becomes an IOException, which Glide reports as a
            // failed load. Width and height are not used.
            throw new IOException("Cannot load Template Thumbnail from stream", e);
        }

    }
}
