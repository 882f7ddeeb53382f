package com.synoren.garame;

/** The site's regulation: the rules' screen with its own text. */
public class RegulationActivity extends ReglesActivity {
    {
        text = R.string.regulation;
    }
}
