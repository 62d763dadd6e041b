package obvetra.application.evvolin.widget;

/**
 * Widget provider of the 3x1 size. The size comes from its provider xml
 * (xml/evvolin_widget_3x1.xml, initialLayout widget_layout_3x1); EvvoLinWidget does the work.
 */
public class EvvoLinWidget_3x1 extends EvvoLinWidget {
}
