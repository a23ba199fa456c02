/*
 * Stand-in for the OCR engine libraries (liblept, libtess) that the recognizers load before their
 * own engine. The engines are licensed and cannot be had here: this library only has to load.
 */
int gallero_engine_library_present(void) { return 1; }
