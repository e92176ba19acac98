/*
 * Converts a drawable resource through DrawableConverter, using the Resources fixed at
 * construction. The options argument is ignored.
 */
package app.drawable;

import android.content.res.Resources;

import bitmap.DrawableConverter;

import image.options.Options;

import resource.DrawableResource;

import util.Preconditions;

public class ResourceDrawableResolver implements ResourceTranscoder {
    private final Resources resources;

    public ResourceDrawableResolver(Resources resources) {
        // A null Resources is rejected by checkNotNull here, at construction, not at first
        // transform.
        this.resources = (Resources) Preconditions.checkNotNull(resources);
    }

    @Override
    public DrawableResource transform(DrawableResource resource, Options options) {
        return DrawableConverter.obtain(this.resources, resource);
    }
}
