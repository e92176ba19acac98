/*
 * Keeps section renderers in registration order and maps each section type to its index in that
 * list. Callers use indexOf as a stable view type and getRenderer to fetch the renderer back.
 * filterSupported drops sections that no renderer handles, keeping the rest in order.
 */
package app.home;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class RendererRegistry {
    private final Map indexByType = new EnumMap(HomeSection.SectionType.class);
    private final List renderers = new ArrayList();

    public RendererRegistry register(HomeRow renderer) {
        // A second renderer for the same type throws, so each type maps to exactly one index.
        if (indexByType.containsKey(renderer.getSectionType())) {
            throw new IllegalArgumentException("renderer already registered for " + renderer.getSectionType());
        }
        // The index is the list size before adding. Registering A then B gives A 0 and B 1.
        indexByType.put(renderer.getSectionType(), renderers.size());
        renderers.add(renderer);
        return this;
    }

    public HomeRow getRenderer(int index) {
        return (HomeRow) renderers.get(index);
    }

    public List filterSupported(List sections) {
        List supported = new ArrayList(sections.size());
        for (HomeSection section : (List<HomeSection>) sections) {
            if (isSupported(section.type)) {
                supported.add(section);
            }
        }
        return supported;
    }

    public boolean isSupported(HomeSection.SectionType type) {
        return indexByType.containsKey(type);
    }

    public int indexOf(HomeSection.SectionType type) {
        Integer index = (Integer) indexByType.get(type);
        if (index == null) {
            // Unregistered types map to -1.
            return -1;
        }
        return index;
    }
}
