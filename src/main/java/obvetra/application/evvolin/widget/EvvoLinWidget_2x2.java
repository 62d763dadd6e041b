package obvetra.application.evvolin.widget;

/**
 * Widget provider of the 2x2 size. The size comes from its provider xml
 * (xml/evvolin_widget_2x2.xml, initialLayout widget_layout_2x2); EvvoLinWidget does the work.
 */
public class EvvoLinWidget_2x2 extends EvvoLinWidget {
}
