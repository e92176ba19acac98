/*
 * Builds the row registry by registering eight renderers, each given the same dependencies object;
 * BannerRow is the renderer registered for BANNER sections.
 */
package app.home;

import app.hero.HeroDelegate;

public abstract class RowAdapters {

    public static RendererRegistry buildAdapters(HeroDependencies deps) {
        return new RendererRegistry()
                .register(new HeroDelegate(deps))
                .register(new ShortcutsSectionDelegate(deps))
                .register(new ContinueWatchingRenderer(deps))
                .register(new NewEpisodesRenderer(deps))
                .register(new Top10SectionDelegate(deps))
                .register(new PosterRowRenderer(deps))
                .register(new BannerRow(deps))
                .register(new GenreSectionDelegate(deps));
    }
}
