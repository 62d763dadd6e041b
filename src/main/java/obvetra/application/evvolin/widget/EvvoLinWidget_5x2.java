package obvetra.application.evvolin.widget;

/**
 * Widget provider of the 5x2 size. The size comes from its provider xml
 * (xml/evvolin_widget_5x2.xml, initialLayout widget_layout_5x2); EvvoLinWidget does the work.
 */
public class EvvoLinWidget_5x2 extends EvvoLinWidget {
}
