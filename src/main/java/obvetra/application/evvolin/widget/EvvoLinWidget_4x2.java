package obvetra.application.evvolin.widget;

/**
 * Widget provider of the 4x2 size. The size comes from its provider xml
 * (xml/evvolin_widget_4x2.xml, initialLayout widget_layout_4x2); EvvoLinWidget does the work.
 */
public class EvvoLinWidget_4x2 extends EvvoLinWidget {
}
