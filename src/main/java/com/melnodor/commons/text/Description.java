package com.melnodor.commons.text;

/**
 * A dictionary of words
 */
public enum Description
{
//Ashamed
//A                                                   alacrity, amalgamated annals annotation, asylum
//B, berserk
//C avilment, calamity,  cobbler cringe criteria contrition cossack
//D dearth, delinquent, dionysian
//E lupine, labial, lackeys
//F ferment, faux
//G gist gawking ghoul, gregarious, impetuous imprecation, incantation, incur, indiscriminately, injected
//H
//I impregn
//J juicy
//K knelt
//L luck, listless, lutz
//M mangled, maroon,  megalomaniacally, 
//N necrotic, needle, nightshade, niobe noticed
//O olfactory, orientation, xenophobic
//P paucity, percussion, porphyry, predisposed, pubescent pullets, pushing, putrid
//Q, quipu,
//R ragged ribbon rigatoni rosemary rotting rottingly
//S sillouette, sinofile, spinsterhood, swinging
//T tabashir, taktun, tallow tangibly teaspoonfuls thermodynamically thrush tincture transference tyrekin
//U umbrella
//V, veins, vespers, vim, vivre
//W, whelp,
//X
//Y
//Z 
}//end enum Description
